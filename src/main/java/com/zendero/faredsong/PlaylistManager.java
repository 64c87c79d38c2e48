package com.zendero.faredsong;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService
{

    /** The prefix for actions, broadcasts and the shared preferences name */
    private static final String ACTION_PREFIX =
                    "com.zendero.faredsong.Audioplayer_1603477037_8b23e1e4c1.PlaylistManager.";

    /**
     * This is the action prefix without its trailing dot, so "...PlaylistManager." becomes the
     * preferences file name "...PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /** The prefix for the keys of intent extras */
    private static final String EXTRA_PREFIX = "com.zendero.faredsong.PlaylistManager.";

    /** Key for the status stored in the shared preferences */
    private static final String PREF_STATUS = "STATUS";

    /**
     * This is static, so it outlives each short-lived service instance and is shared with the
     * static getters and setters that callers use.
     */
    private static Playlist currentPlaylist;

    /** The action to load a playlist cached in the device's internal memory */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** The action to expand a playlist from resource files into the device's internal memory */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** The action to save an existing playlist in memory to the device's internal memory */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** The action to cancel an ongoing load or expansion */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Key for the STATUS extra, used in broadcasted messages */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Key for the name of the file in the device memory
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    // Key for the maximum age of this list
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Key for the playlist id
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Key for the resource id with the media files
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    // Key for the resource id with the track titles
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    // Key for the resource id with the track descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    // Key for the resource id with the track types
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Key for whether to save a newly expanded playlist to disk afterwards
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Prefix for the broadcasts sent by the playlist manager
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /** Key for the PLAYLIST_LOADED intent broadcast from the playlist manager */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Key for the PLAYLIST_NOT_LOADED intent broadcast from the playlist manager */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Key for the PLAYLIST_EXPANDED intent broadcast from the playlist manager */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Key for the PLAYLIST_SAVED intent broadcast from the playlist manager */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Key for the ERROR intent broadcast from the playlist manager */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


	//
	// Members
	//

	// Current status of this loader
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Flag to cancel an ongoing load or expansion
    private volatile boolean cancelled;

    // Playlist store used to load or save a playlist
    private volatile Playlist.PlaylistStore playlistStore;

	// The expander used to create a playlist from resources, if the last request
	// to the load playlist was ACTION_EXPAND
	private volatile Playlist.PlaylistExpander playlistExpander;


    /**
     * IntentService needs a public no-argument constructor for instantiation. The name passed on
     * labels its worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Creates the intent to load playlist data from a file in the device's cache directory.
     * The loaded playlist will be returned via the BROADCAST_PLAYLIST_LOADED intent.
     * @param cacheFilename   the name/path of the file in the device's cache
     * @return Intent, fully configured
     */
    static Intent createLoadIntent(Context context, String cacheFilename)
    {
        // A max age of 0 turns off the age check, so the one-day default in onHandleIntent only
        // applies to LOAD intents that lack this extra.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, cacheFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Attempts to load a playlist cached in the device's internal memory
	 * @param path          the path to the file
	 * @param maxAgeMillis  maximum age of the list (millisecs). 0 means don't check.
	 * @return the loaded playlist, null if not found, too old or could not be loaded
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis)
	{
		Playlist loaded = null;
		// This is stored in the field so that onStartCommand and onDestroy can cancel it from the
		// main thread while load runs on the worker thread.
		this.playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started, not from when the file was read.
				long now = System.currentTimeMillis();
				playlistStore.load(this, path);
				// If the store was cancelled or failed, no status is set here and the caller sees
				// the status it set before (LOADING).
				if (!playlistStore.isCancelled() &&
                    playlistStore.state != Playlist.PlaylistStore.LoadState.FAILED)
				{
					// A timestamp in the future gives a negative age, which counts as stale. For
					// example, with maxAge 86400000 and a file saved 90000000 ms earlier, the age
					// is over the limit, so the playlist is STALE and null is returned.
					long age = now - playlistStore.timestamp;
					if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
					{
						loaded = new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(loaded);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}


	/**
	 * Sets the status of this loader and stores it in the shared preferences
	 * @param status   the new status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is persisted so that readStatus and the static is* helpers can query it from
		// other components without binding to this service.
		saveStatus(PREF_STATUS, status);
	}


	/**
	 * Stores a status in the shared preferences of this manager
	 * @param key     the preference key
	 * @param status  the status to store
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so the stored status is in
				// place before the broadcast that usually follows.
				editor.commit();
			}
		}
	}


	/**
	 * Sends a local broadcast message with the ERROR flag
	 * @param path  the path to the loaded or saved playlist file
	 * @param playlistId  the id of the playlist
	 */
	private void broadcastError(String path, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field as it is now, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (path != null)
		{
			intent.putExtra(EXTRA_FILENAME, path);
		}
        if (playlistId != null)
        {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Broadcasts the PLAYLIST_SAVED intent
	 * @param path  the path to the saved playlist file
	 */
	private void broadcastPlaylistSaved(String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(intent);
	}


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


	/**
	 * Sets the internal current playlist
	 * @param playlist  the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Stores the playlist with the given filename
	 * @param playlist  the playlist to store
	 * @param filename  the name of the target file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename skips the save and goes straight
		// to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces any load store in the field. While the status is SAVING, onDestroy
			// leaves this store alone so the write can finish.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
					// Returning here skips the error path below. An IOException falls through to
					// it.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


    /**
     * Overrides the onCreate method from Service class <br />
     * Used to set up the broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Releases resources on shut-down
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled. Only a PENDING or RUNNING load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
		{
			// Not in the middle of a save operation, cancel an
			// ongoing load, if any
			if (playlistStore != null && (
                    playlistStore.state == Playlist.PlaylistStore.LoadState.PENDING ||
                    playlistStore.state == Playlist.PlaylistStore.LoadState.RUNNING))
			{
				playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		// Cancel an ongoing expansion, if any
		if (playlistExpander != null && (
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
		{
			playlistExpander.cancel();
		}

        super.onDestroy();
    }

    /**
     * Overrides the onHandleIntent method of the IntentService class <br />
     * Invoked on the background thread with the arguments of startService()
     * @param intent  The intent to dispatch
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Execute the action given by the intent
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Load the cached playlist
				setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		                86400000L);
                if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				} else {

	                Playlist loadedPlaylist = loadPlaylist(path, maxAgeMillis);
	                // The cancelled flag and the cancel states are set from onStartCommand on the
	                // main thread. This is why those fields are volatile.
	                if (!cancelled &&
                        (playlistStore == null || !playlistStore.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled()))
	                {
                        if (loadedPlaylist != null)
                        {
	                        Intent response = new Intent();
	                        response.setAction(BROADCAST_PLAYLIST_LOADED);
	                        response.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers
							// that call getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
	                        response.putExtra(EXTRA_FILENAME, path);
	                        response.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	                        broadcastManager.sendBroadcast(response);
                        }
                        else
                        {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            response.putExtra(EXTRA_STATUS, status.name());
                            response.putExtra(EXTRA_FILENAME, path);
                            broadcastManager.sendBroadcast(response);
                        }
                    }
	                else
	                {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(path, null);
	                }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
	            // Expand the current playlist with the tracks given as resources
	            setStatus(PlaylistStatus.EXPANDING);
	            // Expansion needs a current playlist, from an earlier LOAD or from
	            // setCurrentPlaylist. Its id, title and paths are reused for the expanded
	            // playlist.
	            Playlist source = currentPlaylist;
	            if (source == null)
	            {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
	            }
	            else
	            {
		            String playlistId = source.id;
		            Playlist playlist = null;
		            // All four resource ids must be supplied. The default of 0 is not a valid
		            // resource id for getStringArray.
		            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsId = intent.getIntExtra(
				            EXTRA_DESCRIPTIONS_RES_ID,
				            0
		            );
		            int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename. A null
		            // filename passes this check, and savePlaylist then reports ERROR_SAVING.
		            boolean save = !("".equals(filename)) && intent.getBooleanExtra(
				            EXTRA_SAVE_AFTER_EXPANDING,
				            false
		            );
		            if (cancelled)
		            {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, source.id);
			            return;
		            }
		            else
		            {
			            Resources res = getResources();
			            if (res != null)
			            {
				            playlistExpander = new Playlist.PlaylistExpander(source.id,
				                                                             source.title);
				            if (playlistExpander != null)
				            {
					            String[] files = res.getStringArray(filesId);
					            String[] titles = res.getStringArray(titlesId);
					            String[] descriptions = res.getStringArray(descriptionsId);
					            String[] trackTypes = res.getStringArray(typesId);

					            // Metadata is copied from the source so the expanded playlist
					            // keeps its base path, image, description and category.
					            playlistExpander.basePath = source.basePath;

					            playlistExpander.imagePath = source.imagePath;
					            playlistExpander.description = source.description;
					            playlistExpander.category = source.category;
					            playlist = playlistExpander.addTracks(
							            files,
							            titles,
							            descriptions,
							            trackTypes
					            ).build();
				            }
			            }
		            }
		            // Cancellation is checked after build, so a cancel that arrives during
		            // addTracks wins over a playlist that was built.
		            if (playlistExpander != null && playlistExpander.isCancelled())
		            {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistId);
		            }
		            else if (playlist != null)
		            {
			            setStatus(PlaylistStatus.EXPANDED);
			            AudioService.notifyPlaylistExpanded(playlist);
			            Intent response = new Intent();
			            response.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            response.addCategory(Intent.CATEGORY_DEFAULT);
			            // The static playlist is set before broadcasting, for the same reason
			            // as in LOAD.
			            currentPlaylist = playlist;
			            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcastManager.sendBroadcast(response);
			            // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
			            // before SAVED or ERROR.
			            if (save)
			            {
				            savePlaylist(playlist, filename);
			            }
		            }
		            else
		            {
			            setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, playlistId);
		            }
	            }
            }
			else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist to the device's internal storage
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
	            // Cancellation is handled in onStartCommand
    		}
        }
    }


	/**
	 * Retrieves the status code of this playlist manager from the shared
	 * preferences of this application.
	 * @param context   access to the context of the application.
	 * @return the last status of the player, UNKNOWN if N/A.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
		                                                             MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
		{
			// Stored values only come from status.name(), so valueOf round-trips them. Renaming an
			// enum constant would make a previously stored value throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
			                                                      PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	/**
	 * Retrieves the current playlist of this manager
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Checks if this playlist manager is currently expanding a library
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Checks if this playlist manager is currently beginning a load or a library expansion
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// This reads the persisted status, so it reflects the last value written, which may be
		// from an earlier run of the service.
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Checks if this playlist manager is currently saving or expanding a library
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Overrides the onStartCommand method of the Service class <br />
	 * Used to handle cancel requests at once instead of queueing them
	 * @param intent   to execute
	 * @param flags    modifiers
	 * @param startId  unique id to identify this start request
	 * @return the start mode of the service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel an ongoing load or expansion
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			// Cancel is handled here on the main thread because onHandleIntent processes intents
			// one at a time and would only see it after the running load or expansion.
			cancelled = true;
			if (playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued through super, where its onHandleIntent branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
