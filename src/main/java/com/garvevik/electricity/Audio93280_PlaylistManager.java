package com.garvevik.electricity;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio93280_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service and replaced only after a load or an expansion that
	 * succeeded and wasn't cancelled. The worker thread writes it and other components read it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.Storage loader;
	
	private volatile Playlist.Expander expander;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. It is only ever set
	 * to true, so every later request handled by this instance takes its cancelled path.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;

	/* Intent Actions */
	private static final String playlist_actionPrefix = "com.garvevik.electricity.Audio93280.PlaylistManager";
	/**
	 * Action for loading an existing Playlist from storage
	 */
    public static final String ACTION_LOAD =  playlist_actionPrefix + ".action.LOAD";
    /**
     * Action for expanding a simple playlist into a full one
     */
    public static final String ACTION_EXPAND =  playlist_actionPrefix + ".action.EXPAND";
	/**
	 * Action for persisting any playlist changes
	 */
    public static final String ACTION_SAVE =  playlist_actionPrefix + ".action.SAVE";
	/**
	 * Action for cancelling a Playlist operation that might take some time
	 */
    public static final String ACTION_CANCEL =  playlist_actionPrefix + ".action.CANCEL";
    
    /* Broadcast Actions */
	private static final String playlist_broadcastPrefix = "com.garvevik.electricity.Audio93280.PlaylistManager";
	public static final String BROADCAST_PLAYLIST_LOADED = playlist_broadcastPrefix + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = playlist_broadcastPrefix + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = playlist_broadcastPrefix + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = playlist_broadcastPrefix + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = playlist_broadcastPrefix + ".broadcast.ERROR";
    
    /* Extra Parameters */
	private static final String playlist_extraPrefix = "com.garvevik.electricity.PlaylistManager."; 
    /**
     * Extras use a different prefix from the actions and broadcasts, so senders and receivers must
     * use these constants rather than building the keys themselves.
     */
    public static final String EXTRA_FILENAME = playlist_extraPrefix + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = playlist_extraPrefix + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = playlist_extraPrefix + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = playlist_extraPrefix + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = playlist_extraPrefix + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = playlist_extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = playlist_extraPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = playlist_extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = playlist_extraPrefix + "extra.STATUS";
    

    public Audio93280_PlaylistManager() {
        super("Audio93280_PlaylistManager");
    }

    /**
     * Creates the {@link Intent} to load a {@link Playlist} using the {@link IntentService}, without a maximum age.
     * If the Playlist takes too long to load it may be cancelled with {@link #ACTION_CANCEL}
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio93280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the stale check in loadPlaylist, because that check needs
        // maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Attempts to load a {@link Playlist} from disk
     * @param filename The filename to load (with an extension)
     * @param maxAgeMillis If the playist is older than this value between now and when the Playlist was last changed, it will not be loaded. Use the constants {@link DateUtils}
     * @return The loaded {@link Playlist} or {@code null} if one could not be loaded
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.Storage();
		if (loader != null) {
			PlaylistStatus uiPlaylistStatus;
			try { 
				// Taken before the load starts, so the age is measured from the moment the request
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
					long timeChange = now - loader.lastModified;
					
					// Stale check
					if (maxAgeMillis > 0 && (timeChange < 0 || timeChange > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						// Returns null with status STALE, which the caller sends in the
						// PLAYLIST_NOT_LOADED broadcast.
						return playlist;
					}
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					
					/*
					 * Ensures that all description fields are set (from a simple JSON file for example)
					 */
					AudioService.setDescriptions(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load returns null and leaves the status as the caller set it.
				return playlist;
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				uiPlaylistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				uiPlaylistStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(uiPlaylistStatus);
		}
		return playlist;
	}
	
	/**
	 * Finds the status of the current background Playlist operation, remember to combine
	 * 	this with {@link #getCurrentPlaylist} to ensure that it doesn't contain previous information
	 * @return {@link PlaylistStatus#UNKNOWN} if the information could not be found for some reason
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus uiPlaylistStatus = PlaylistStatus.UNKNOWN;

		// Uses the same preferences file and "STATUS" key that setStatus writes. This lets any
		// component read the state without binding to the service.
		SharedPreferences settings = contextWrapper.getSharedPreferences(playlist_actionPrefix, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws if the stored name is not a current constant, so renaming
			// PlaylistStatus values breaks statuses already saved.
			uiPlaylistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return uiPlaylistStatus;
	}
    
    public static String getActionPrefix() {
		return playlist_actionPrefix + ".";
	}
    
    /**
     * The Playlist is kept globally static so that it may be accessed from any instance
     * @param loadedPlaylist
     */
	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Audio93280_PlaylistManager.currentPlaylist = loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Storage(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio93280_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio93280_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * commit writes synchronously. A status read through loadStatus right after setStatus
	 * therefore sees the new value, and blocking here is acceptable on the worker thread.
	 */
	private void persistStatus(String statusField, PlaylistStatus uiPlaylistStatus) {
		SharedPreferences settings = getSharedPreferences(playlist_actionPrefix, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(statusField, uiPlaylistStatus.name());
				settingsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio93280_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status held at the time of sending, so callers call setStatus before
		// broadcastError.
		broadcast.putExtra(Audio93280_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Audio93280_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio93280_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * @return The last Playlist that is static across all instances of the {@link Audio93280_PlaylistManager}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Every status change is persisted as well as kept in the field, because the static is*
	 * queries read only the persisted copy.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		persistStatus("STATUS", value);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus loadStatus = loadStatus(contextWrapper);
		return loadStatus.equals(PlaylistStatus.LOADING) || loadStatus.equals(PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a load or an expansion of the playlist held here runs, so that its broadcast is
	 * still to come. After the process restarts no playlist is held, and the persisted status alone
	 * doesn't count.
	 */
	static boolean hasPlaylist(ContextWrapper contextWrapper) {
		return currentPlaylist != null && isLoadingOrExpanding(contextWrapper);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus loadStatus = loadStatus(contextWrapper);
		return loadStatus.equals(PlaylistStatus.SAVING) || loadStatus.equals(PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every broadcast from onHandleIntent has a broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// Let a manual saving be completed
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == Playlist.Storage.State.PENDING || loader.state == Playlist.Storage.State.RUNNING)) {
			loader.state = Playlist.Storage.State.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	/* Set the status here so that the UI waits for the Playlist to be loaded */
            	setStatus(PlaylistStatus.LOADING);
        		
            	// LOADING is already persisted even when the filename turns out to be missing, and
            	// the else branch then replaces it with ERROR_LOADING.
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAge = DateUtils.DAY_IN_MILLIS;	// 24 hours
            	maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
            	
            	if (filename != null && !"".equals(filename)) {
            		Playlist roughPlaylist = loadPlaylist(filename, maxAge);
            	
            		// After loading, the result is dropped if the service, the loader or a
            		// leftover expander was cancelled in the meantime.
            		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            			if (roughPlaylist != null) {
            				if (roughPlaylist != null) {
                    			Intent loadIntent = new Intent();
                    			loadIntent.setAction(Audio93280_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			currentPlaylist = roughPlaylist;
                    			loadIntent.putExtra(EXTRA_FILENAME, filename);
                    			loadIntent.putExtra(EXTRA_PLAYLIST_ID, roughPlaylist.id);
                    			broadcaster.sendBroadcast(loadIntent);
                    		}
            			} else {
            				Intent loadIntent = new Intent();
            				loadIntent.setAction(Audio93280_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// Carries STALE, NOT_FOUND or ERROR_LOADING.
            				loadIntent.putExtra(EXTRA_STATUS, status.name());
            				loadIntent.putExtra(EXTRA_FILENAME, filename);
            				broadcaster.sendBroadcast(loadIntent);
            			}
            		} else {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	
        		setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		String playlistId = playlist.id;
            		Playlist expandedPlaylist = null;
            	
            		// The resource ids default to '0' if none were given
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            		// Save playlist if a filename exists
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A missing filename counts as not empty here, so the save can still run.
            		// savePlaylist then reports ERROR_SAVING.
            		boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            		if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
            		} else if (playlist != null) {
            			Resources res = getResources();
            			if (res != null) {
            				// Stored in the field before expanding so that onStartCommand and
            				// onDestroy can cancel it while expand runs.
            				expander = new Playlist.Expander(playlist.id, playlist.name);
            				if (expander != null) {
                				String[] files = res.getStringArray(filesResId);
            					String[] titles = res.getStringArray(titlesResId);
            					String[] descriptions = res.getStringArray(descriptionsResId);
            					String[] trackTypes = res.getStringArray(trackTypesResId);

                				// Carries the playlist's metadata over, because the expander is
                				// built from only its id and name.
                				expander.info = playlist.info;
                				expander.owner = playlist.owner;
                				expander.description = playlist.description;
                				expander.settings = playlist.settings;
                				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            				}
            			}
            		}
            		// Cancellation is checked before success, so a cancelled expansion never
            		// replaces currentPlaylist.
            		if (expander != null && expander.isCancelled() && status != PlaylistStatus.CANCELLED_EXPANDING) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
            		} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Gets the playlist from before expansion; currentPlaylist is replaced
						// only a few lines below.
						AudioService.onPlaylistExpanded(playlist);
					
						Intent loadIntent = new Intent();
						loadIntent.setAction(Audio93280_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(loadIntent);

						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	
        		setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	
            	/* This is handled by onStartCommand */
            }
        }
    }

    /**
     * Handles cancellation as soon as the request arrives, before it is queued for the worker thread
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel is handled here on the main thread because the worker handles intents one at a
    	// time. A queued cancel would arrive only after the job it is meant to stop.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.Storage.State.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
    	// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
