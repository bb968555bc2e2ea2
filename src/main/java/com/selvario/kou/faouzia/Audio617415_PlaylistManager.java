/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeping the
 * latest result in a static current playlist and reporting each outcome as a local broadcast.
 * Every step records a PlaylistStatus both in a volatile field and in shared preferences, so
 * static helpers can check progress from any context without a service instance. A load fills the
 * current playlist. An expand builds a larger playlist from it plus string-array resources and may
 * save it. A save writes the current playlist to a file. Cancel requests are caught in
 * onStartCommand on the main thread, which flags and cancels the running loader or expander and
 * then stops the service.
 */
package com.selvario.kou.faouzia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio617415_PlaylistManager extends IntentService {
	
	/**
	 * In-memory mirror of the stored status. broadcastError copies this field, so it must be set
	 * before an error broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader or
	 * expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request. It is an instance field, so it starts false in each new
	 * service instance; the load and expand handlers read it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives a single service instance. Load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
    public Audio617415_PlaylistManager() {
        super("Audio617415_PlaylistManager");
    }
    
    
    private static final String PACKAGE_NAME = "com.example.audioplayer.Audio617415";
    private static final String SERVICE_NAME = "PlaylistManager";
    // Extras use a prefix without the class part of the package name
    private static final String EXTRA_PREFIX = "com.example.audioplayer." + SERVICE_NAME + '.';
    /**
     * Shares its text with the action prefix minus the trailing dot, giving
     * "com.example.audioplayer.Audio617415.PlaylistManager".
     */
    private static final String PREFS_NAME = PACKAGE_NAME + '.' + SERVICE_NAME;
    /**
     * Action and broadcast names are built from this, e.g.
     * "com.example.audioplayer.Audio617415.PlaylistManager.action.LOAD", while extras use the
     * shorter EXTRA_PREFIX.
     */
    public static String getActionPrefix() {
    	return PACKAGE_NAME + '.' + SERVICE_NAME +'.';
    }

    public static final String ACTION_LOAD_PLAYLIST = 
    		getActionPrefix() + "action.LOAD";
    
    public static final String ACTION_EXPAND_PLAYLIST = 
    		getActionPrefix() + "action.EXPAND";
    
    public static final String ACTION_SAVE_PLAYLIST = 
    		getActionPrefix() + "action.SAVE";
    
    public static final String ACTION_CANCEL_PLAYLIST = 
    		getActionPrefix() + "action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED =
    		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
      
    public static final String BROADCAST_PLAYLIST_SAVED =
    		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = 	
    		getActionPrefix() + "broadcast.ERROR";
    
    public static final String EXTRA_PLAYLIST_ID = 
    		EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_FILENAME = 
    		EXTRA_PREFIX + "extra.FILENAME";
    
    public static final String EXTRA_MAX_AGE_MILLISECS =
    		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "extra.TITLES_RES_ID";
     
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_STATUS = 
    		EXTRA_PREFIX + "extra.STATUS";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. It applies only when a load intent carries no max-age
     * extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
    
    /**
     * The stored string is written by setStatus using name(), so valueOf maps it back to the same
     * constant. With no stored value the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences playlistStatusPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if((playlistStatusPrefs != null) && playlistStatusPrefs.contains("STATUS")) {
    		final String statusName = playlistStatusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return(status);
    }

    /**
     * Max age 0 makes loadPlaylist accept a file of any age, so a load started from this intent is
     * never reported STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST,
				null, context, Audio617415_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(loadIntent);
    }
    
    /**
     * The loader goes into the field before loading, so a cancel request or onDestroy can reach
     * it. The result is null unless the file loaded and passed the age check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
		if(loader != null) {
	    	try {
	    		// The clock is read before the load, so the age compared below does not include
	    		// the time spent reading.
	    		final long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader leaves status unchanged (the caller set LOADING).
				// Otherwise, maxAge <= 0 accepts any age. A positive max age needs 0 <= now -
				// lastModified <= maxAge, so a lastModified in the future counts as stale. With the
				// one-day default, 10 h old is FRESH and 25 h old is STALE.
				if(loader.isCancelled() || loader.hasFailed()) {
					// Didn't load
				} else if((maxAgeMilliSecs <= 0L)
						|| (((nowMillis - loader.lastModified) >= 0L)
								&& ((nowMillis - loader.lastModified) <= maxAgeMilliSecs))) { 
					result = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// Communicate results
					AudioService.onPlaylistLoaded(result);
				} else {
					// Playlist expired
					setStatus(PlaylistStatus.STALE);
				}
	    	} catch(final FileNotFoundException e) {
	    		// FileNotFoundException is a subtype of IOException, so it must be caught first to
	    		// get its own NOT_FOUND status.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch(final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return(result);
    }
    
    /**
     * Replaces the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * error stays true unless the write and the SAVED broadcast both finish. A null playlist, a
     * null or empty filename, or an IOException ends as ERROR_SAVING plus an error broadcast
     * naming the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	boolean error = true;
        if((playlist != null) && (filename != null) && (!"".equals(filename))) {
        	setStatus(PlaylistStatus.SAVING);
        	// Wraps the playlist in a new loader held in the field. onDestroy leaves that loader
        	// alone while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Send broadcast to indicate that the playlist
					// has been saved!
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);					
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
		if(error) {
			// Status is set before broadcastError because the broadcast carries the current
			// status.
			setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
    }
    
    /**
     * Updates both the in-memory field and the stored copy. commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newState) {
    	status = newState;
    	SharedPreferences playlistStatusPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if(playlistStatusPrefs != null) {
	    	final SharedPreferences.Editor playlistStatusEd = playlistStatusPrefs.edit();
	    	if(playlistStatusEd != null) {
	    		playlistStatusEd.putString("STATUS", newState.name());
	    		playlistStatusEd.commit();
	    	}
    	}
    }
    
    /**
     * The status extra is always present. Filename and playlist id are added only when non-null,
     * so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
		// Send broadcast to report the error together with
		// the current status
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);							
		}
		broadcastManager.sendBroadcast(errorIntent);					
    }
    
    static Playlist getCurrentPlaylist() {
    	return(currentPlaylist);
    }
    
    /**
     * These checks read the stored status rather than an instance field, so they give an answer
     * from any context even when the service is not running.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	return(getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
           
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		// Every result and error path sends through this manager, so it must exist before the
		// first intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
    	// A loader used for saving is left as it is, so destroying the service does not mark a
    	// save as cancelled. Otherwise a pending or running load is flagged CANCELLED, and a busy
    	// expander is cancelled.
    	if((status != PlaylistStatus.SAVING) && (loader != null)) {
        	if(loader.isPending() || loader.isRunning()) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
    	}
        super.onDestroy();	
    }
    
    
	@Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            // The status becomes LOADING first. loadPlaylist then leaves it unchanged or moves it
            // to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra means a one-day limit. createLoadIntent passes 0 to turn the
            	// limit off.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			DEFAULT_MAX_AGE_MILLISECS);
            	if((filename == null) || "".equals(filename)) {
            		// Invalid filename
            		setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);
                    return;
            	}
            	final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            	// The cancel flag, a cancelled loader or a cancelled expander all end this load as
            	// CANCELLED_LOADING, even if a playlist was built.
            	if(cancelled 
            			|| ((loader != null) && loader.isCancelled())
            			|| ((expander != null) && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
				    broadcastError(filename, null);
                    return;            		
            	}
            	// Null here means STALE, NOT_FOUND, ERROR_LOADING, or a failed loader that left
            	// LOADING. The NOT_LOADED broadcast carries whichever of these applies.
            	if(loadedPlaylist != null) {
            		// Send broadcast to indicate that the playlist
            		// has been loaded!
        			final Intent loadedIntent = new Intent();
        			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// The current playlist is replaced before the broadcast, so a receiver calling
        			// getCurrentPlaylist sees the new one.
        			currentPlaylist = loadedPlaylist;
        			loadedIntent.putExtra(EXTRA_FILENAME, filename);
    				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);							
        			broadcastManager.sendBroadcast(loadedIntent);					
            	} else {
        			final Intent notLoadedIntent = new Intent();
        			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(notLoadedIntent);					        	
            	}           	          	                
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	// Works on a snapshot of the current playlist. Its id is kept so cancel and error
            	// broadcasts can name the playlist.
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlistToExpand = currentPlaylist;
            	if(playlistToExpand == null) {
            		// Nothing to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	Playlist expandedPlaylist = null;
            	final String playlistId = playlistToExpand.id;
            	// Each of the four ids must name a string-array resource. A missing extra yields
            	// 0.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	boolean saveAfterExpanding = false;
            	// A null filename passes this test, so the flag is still read, and savePlaylist
            	// then rejects the null name as ERROR_SAVING. An empty filename turns saving off.
            	if(!"".equals(filename)) {
            		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
            	}
            	
            	if(cancelled) {
            		// Process cancel request ASAP
        		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistToExpand.id);
    				// The cancel request receiver will do a self-stop
    				return;
            	} else {
	        		if(playlistToExpand != null) {
	        			final Resources resources = getResources();
		            	if((resources != null) && (playlistToExpand != null)) {
		    				// Stored in the field before building, so a cancel arriving on the
		    				// main thread can call cancel on it while tracks are being added.
		    				expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
			            	if(expander != null) {
			            		final String[] newFiles = resources.getStringArray(filesResId);
			            		final String[] newTitles = resources.getStringArray(titlesResId);
			            		final String[] newDescriptions = resources.getStringArray(descriptionsResId);
			            		final String[] newTrackTypes = resources.getStringArray(trackTypesResId);
		    			
			            		// Add any settings previously added
			            		expander.sourceFiles = playlistToExpand.sourceFiles;
			            		expander.sourceTitles = playlistToExpand.sourceTitles;
			            		expander.sourceDescriptions = playlistToExpand.sourceDescriptions;
			            		expander.sourceTrackTypes = playlistToExpand.sourceTrackTypes;
			            		
			            		// Now add the new settings
			            		expandedPlaylist = 
			            				expander.addTracks(
			            						newFiles, 
			            						newTitles, 
			            						newDescriptions, 
			            						newTrackTypes).build();	    				
			            	}
		            	}   				
	        		}
            	}
				// Check if we should have been cancelled while we were 
				// busy creating the playlist
				if((expander != null) && expander.isCancelled()) {
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
	                return;
				}
				
            	if(expandedPlaylist != null) {
            		// The status becomes EXPANDED before the service is notified and the broadcast
            		// is sent. With saving requested, it then moves through SAVING to SAVED or
            		// ERROR_SAVING.
            		setStatus(PlaylistStatus.EXPANDED);
            		// Communicate results
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		if(expandedPlaylist != null) {
	            		// Send broadcast to indicate that the playlist
	            		// has been expanded!
	        			final Intent expandedIntent = new Intent();
	        			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The expanded playlist replaces the current one, so a later save or
	        			// expand starts from it.
	        			currentPlaylist = expandedPlaylist;
	        			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);							
	        			broadcastManager.sendBroadcast(expandedIntent);					
            		}
            		if(saveAfterExpanding) {
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, playlistId);
            	}
            	
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	// savePlaylist sets SAVING again itself. A null current playlist or a missing
            	// filename ends as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	// Save results
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
            	// Do nothing
            }
        }
    }

	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while the worker is still busy with an earlier request. The cancel intent is still
	 * passed to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL_PLAYLIST.equals(action)) {
            	cancelled = true;
            	if(loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		} 
        	    if(expander != null) {
        	    	expander.cancel();
        	    } 
        	    // Stops the service without waiting for queued intents, which leads to onDestroy
        	    // and its own cancel checks.
        	    stopSelf();
            }
        }
		return(super.onStartCommand(intent, flags, startId));
	}

}
