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
 * {@link IntentService} subclass for loading, expanding and saving a playlist in a background thread.
 * <p>To see if a playlist is being loaded, call the static
 * {@link Audioplayer_1613792129_1bbc315f1b_PlaylistManager#isLoading(ContextWrapper)} with a ContextWrapper instance as the first parameter.
 * Call {@link Audioplayer_1613792129_1bbc315f1b_PlaylistManager#isExpanding(ContextWrapper)} to see if a playlist is currently being expanded.</p>
 */
public class Audioplayer_1613792129_1bbc315f1b_PlaylistManager extends IntentService {
	
	/**
	 * Action for load playlist from file intents
	 */
	private static final String ACTION_LOAD = "com.caldedex.lagusunda.Audioplayer_1613792129_1bbc315f1b.PlaylistManager.action.LOAD";
	
	/**
	 * Action for save playlist to file intents
	 */
	private static final String ACTION_SAVE = "com.caldedex.lagusunda.Audioplayer_1613792129_1bbc315f1b.PlaylistManager.action.SAVE";
	
	/**
	 * Action for cancel intents
	 */
	private static final String ACTION_CANCEL = "com.caldedex.lagusunda.Audioplayer_1613792129_1bbc315f1b.PlaylistManager.action.CANCEL";
		
	/**
	 * Action for expand playlist intents.
	 */
	private static final String ACTION_EXPAND = "com.caldedex.lagusunda.Audioplayer_1613792129_1bbc315f1b.PlaylistManager.action.EXPAND";
	
	/**
	 * Prefix used for broadcast intent actions and other PlaylistManager-related values.
	 */
	private static final String KEY_PREFIX = "com.caldedex.lagusunda.Audioplayer_1613792129_1bbc315f1b.PlaylistManager.";
	
	/**
	 * Name of the PlaylistManager's shared preferences.
	 */
	private static final String PREFS_NAME = "com.caldedex.lagusunda.Audioplayer_1613792129_1bbc315f1b.PlaylistManager";
	
	/**
	 * Prefix used for intent extra keys.
	 */
	private static final String EXTRA_PREFIX = "com.caldedex.lagusunda.PlaylistManager.extra.";
	
	/**
	 * Shared preference key for storing the status of the most recently received, 
	 * loaded, expanded, or saved playlist.  The corresponding value should be the 
	 * name of a {@link PlaylistStatus} value.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Extra key for storing the name of a playlist file to load from or save to.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * Extra key for storing the max time to allow since last playlist update 
	 * before the stored playlist is considered stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Extra key for storing the resource id of the music files string array resource.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * Extra key for storing the resource id of the title strings resource.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * Extra key for storing the resource id of the track descriptions strings resource.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra key for storing the resource id of the track types strings resource.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Extra key for storing the unique identifier for a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Extra key for storing the PlaylistManager object's status.  The corresponding value 
	 * should be the name of a {@link PlaylistStatus} enum value.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Extra key for the boolean indication of whether a playlist should be saved after 
	 * it is expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The most recently loaded/expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Broadcast action when a playlist is loaded into memory.  
	 * Broadcasts with this action include the following extras:
	 * <ul><li>filename (String): the name of the file the playlist was loaded from</li>
	 *     <li>playlist ID (String): the identifier of the loaded playlist</li>
	 * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action when a playlist is not loaded into memory.  Broadcasts with this 
	 * action include the following extras:
	 * <ul><li>filename (String): the name of the file to use as a playlist</li>
	 *     <li>status (String): the name of a {@link PlaylistStatus} value indicating what 
	 *     happened when attempting to read a playlist object in from the file.</li>
	 * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action when a playlist is expanded.  Broadcasts with this action 
	 * include the following extras:
	 * <ul><li>playlist ID (String): the identifier of the expanded playlist</li></ul>
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action when a playlist is saved.  Broadcasts with this action 
	 * include the following extras:
	 * <ul><li>filename (String): the name of the file the playlist was saved to</li></ul>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action when a load, save or expand attempt was unsuccessful. 
	 * Broadcasts with this action include the following extras:
	 * <ul><li>STATUS (String): A {@link PlaylistStatus} enum value</li>
	 *     <li>FILENAME (String, optional): The name of the file used as a param to load or save a playlist</li>
	 *     <li>PLAYLIST_ID (String, optional): The identifier of the playlist this error is from</li>
	 * </ul>
	 */
	public static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
	
	/**
	 * Current state of the PlaylistManager
	 * @see PlaylistStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * {@link LocalBroadcastManager} instance for sending BROADCAST_ERROR 
	 * and other messages.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set when a cancel action is received.
	 */
	private volatile boolean cancelled;

	/**
	 * PlaylistLoader object's reference whenever a playlist is being loaded or saved
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Reference to the most recently created PlaylistExpander object.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates the playlist IntentService.
	 */
	public Audioplayer_1613792129_1bbc315f1b_PlaylistManager() {
		super("Audioplayer_1613792129_1bbc315f1b_PlaylistManager");
	}
	
	/**
	 * Creates and returns an {@link android.content.Intent} object that will load a playlist from the given file name.
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The zero max age sent below turns off the staleness check, so files of any age load.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613792129_1bbc315f1b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// onHandleIntent falls back to 86400000 ms (24 hours) only when this extra is missing;
		// sending 0 keeps that default from applying.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Attempts to load a playlist from the given file.
	 * @param filename
	 * @param maxAgeMillisecs If greater than 0 and the stored playlist is older than this 
	 * (or its timestamp lies in the future), the playlist is not loaded and the status becomes 
	 * {@link PlaylistStatus#STALE}.
	 * @return A playlist object if loaded successfully
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the volatile field so onStartCommand, on the main thread, can mark it
		// CANCELLED while this runs on the worker thread.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			PlaylistStatus newStatus;
			try {
				// The time is taken before the file is opened. Example: a timestamp 90,000 ms old
				// with a max age of 60,000 ms gives STALE.
				long time = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled or failed, null is returned and the status is left
				// as the caller set it.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = time - loader.timestamp;
					// A negative age means the stored timestamp lies in the future, which also
					// counts as stale when a max age is set.
					if(maxAgeMillisecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before the caller sends BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch(FileNotFoundException fnfe) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * Sets the status and stores its name as the value for the status key 
	 * in the PlaylistManager's shared preferences.
	 * @param newStatus A {@link PlaylistStatus} object.
	 */
	private void setStatus(PlaylistStatus newStatus) {		
		// The field is updated first because broadcastError and the NOT_LOADED broadcast read
		// status.name() from it.
		status = newStatus;
		//Save in preferences so other components can read it:
		saveStatus(KEY_STATUS, newStatus);
	}
	
	/**
	 * Reads from the PlaylistManager's shared preferences and returns a 
	 * {@link PlaylistStatus} enum value corresponding to what status 
	 * the manager last had.
	 * @param context ContextWrapper to get shared preferences from
	 * @return A {@link PlaylistStatus}
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored value the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_STATUS)) {
			String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	/**
	 * Getter for the {@link Audioplayer_1613792129_1bbc315f1b_PlaylistManager#KEY_PREFIX} constant field.
	 * @return
	 */
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Updates the value of the static {@link Audioplayer_1613792129_1bbc315f1b_PlaylistManager#currentPlaylist} reference.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes a playlist to a file.
	 * @param playlist
	 * @param filename Name of file to store the Playlist object.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty file name, or no playlist, is reported as ERROR_SAVING; a null name is
		// left out of the broadcast.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy does not cancel the loader.
		setStatus(PlaylistStatus.SAVING);
		//Use the loader field so the write operation can be cancelled:
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends a BROADCAST_PLAYLIST_SAVED message to all interested parties.
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Saves the status using PlaylistStatus.name() (the name of the enum constant, 
	 * e.g. LOADING).
	 * @param key Name of shared preference key to use
	 * @param status A {@link PlaylistStatus} enum value
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus calls from other components see the
				// new value as soon as this returns; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it must exist before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Handles {@link Audioplayer_1613792129_1bbc315f1b_PlaylistManager#ACTION_CANCEL} intents immediately,
     * before they are queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker thread is still busy with an earlier intent.
    	if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// Never reset, so once set, every later load or expand in this service instance is
    		// reported as cancelled.
    		cancelled = true;
    		
    		//Cancel the loading process:
    		if(loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Cancels a running loader unless the manager is saving, and cancels 
	 * a running expander.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load is cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on a worker thread.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
        
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// Written before validation, so isLoading returns true from this point on.
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// With no extra the max age is 86400000 ms, which is one day.
        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	if(filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        	//In case this was cancelled in the meantime:
        	if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	if(playlist != null) {
        		if(playlist != null) {
            		Intent intent2 = new Intent();
            		intent2.setAction(BROADCAST_PLAYLIST_LOADED);
            		intent2.addCategory(Intent.CATEGORY_DEFAULT);
            		// Becomes the source for later EXPAND and SAVE intents.
            		currentPlaylist = playlist;
            		intent2.putExtra(EXTRA_FILENAME, filename);
            		intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		//Sends to registered receivers:
            		broadcaster.sendBroadcast(intent2);
            	}
        	} else { //Couldn't load playlist
        		Intent intent2 = new Intent();
        		intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		intent2.addCategory(Intent.CATEGORY_DEFAULT);
        		// Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
        		// LOADING when the loader failed without an exception.
        		intent2.putExtra(EXTRA_STATUS, status.name());
        		intent2.putExtra(EXTRA_FILENAME, filename);
        		//Sends to registered receivers:
        		broadcaster.sendBroadcast(intent2);
        	}
        	return;
        }
        
        if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Copied to a local so a concurrent setCurrentPlaylist cannot swap the source partway
        	// through.
        	Playlist source = currentPlaylist;
        	if(source == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	String playlistId = source.id;
        	// All four ids are needed by getStringArray below; a missing extra yields 0, which is
        	// not a valid resource id.
        	int musicFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean saveAfterExpanding = false;
        	// Only an empty name turns saving off; a null name still reads the flag, and
        	// savePlaylist then reports ERROR_SAVING.
        	if(!"".equals(filename)) {
        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        	}
        	
        	Playlist playlist;
        	// A cancel received earlier in this service instance skips expansion entirely.
        	if(cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, source.id);
        		playlist = null;
        		return;
        	} else {
            	Resources res = this.getResources();
            	if(res != null) {
            		expander = new Playlist.PlaylistExpander(source.id, source.tracks);
            		if(expander != null) {
            			String[] musicFilesArray = res.getStringArray(musicFilesResId);
                    	String[] titlesArray = res.getStringArray(titlesResId);
                    	String[] descriptionsArray = res.getStringArray(descriptionsResId);
                    	String[] trackTypesArray = res.getStringArray(trackTypesResId);
                    	// The track categories are copied from the source so the expander sees the
                    	// same grouping.
                    	expander.introTracks = source.introTracks;
                    	expander.outroTracks = source.outroTracks;
                    	expander.regularTracks = source.regularTracks;
                    	expander.randomTracks = source.randomTracks;
            			playlist = expander.expand(musicFilesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
            		} else {
            			playlist = null;
            		}
            	} else {
            		playlist = null;
            	}
            }
        	if(expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		return;
        	}
        	
        	if(playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		AudioService.onPlaylistExpanded(playlist);
        		if(playlist != null) {
            		Intent intent2 = new Intent();
            		intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
            		intent2.addCategory(Intent.CATEGORY_DEFAULT);
            		// Replaces the loaded playlist, so a later SAVE writes the expanded version.
            		currentPlaylist = playlist;
            		intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		//Sends to registered receivers:
            		broadcaster.sendBroadcast(intent2);
            	}
        		
        		if(saveAfterExpanding) {
        			// The save result arrives as a separate SAVED or ERROR broadcast, after the
        			// EXPANDED one.
        			savePlaylist(playlist, filename);
        		}
        		
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
        	}
        	return;
        }
        
        if (ACTION_SAVE.equals(action)) {
        	// savePlaylist may overwrite this with ERROR_SAVING when there is no current playlist
        	// or no file name.
        	setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(currentPlaylist, filename);
        	return;
        }
        
        if(ACTION_CANCEL.equals(action)) {
        	//Cancelling is handled in onStartCommand
        }
    }
    
    /**
     * Broadcasts a BROADCAST_ERROR intent with the current status and optionally 
     * a file name and/or playlist identifier.
     * @param filename
     * @param playlistId Identifier of the playlist this error pertains to (or null)
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers must set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Gets the most recently loaded/expanded {@link Playlist} 
     * object or null if none has been set.
     * @return
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Utility method for determining if a PlaylistManager has been called 
     * to load or expand a Playlist into memory.
     * @param context
     * @return
     */
    static boolean isLoading(ContextWrapper context) {
    	// Reads the persisted value, which keeps the last status written, even from an earlier
    	// service instance. EXPANDING also counts as loading.
    	PlaylistStatus status = Audioplayer_1613792129_1bbc315f1b_PlaylistManager.readStatus(context);
    	if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Utility method for determining if the stored status says a playlist is being expanded.
     * @param context
     * @return
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = Audioplayer_1613792129_1bbc315f1b_PlaylistManager.readStatus(context);
    	if(status == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Utility method for determining if a Playlist is being saved or expanded.  Relies on the
     * status values stored by the PlaylistManager class.
     * @param context
     * @return 
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = Audioplayer_1613792129_1bbc315f1b_PlaylistManager.readStatus(context);
    	// EXPANDING also counts here, since an expand may be followed by a save.
    	if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }
}
