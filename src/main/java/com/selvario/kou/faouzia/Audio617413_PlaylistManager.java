/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action to
 * loadPlaylist, the expand branch or savePlaylist, and keeps results in the static
 * currentPlaylist, so an expand or save works on whatever the last successful load or expand
 * produced. Each phase change goes through setStatus, which also writes the status to private
 * shared preferences so that static helpers such as isLoadingOrExpanding can read it from any
 * context. A cancel intent is caught in onStartCommand on the main thread, which sets a volatile
 * flag and cancels the active loader or expander while the worker is still busy.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio617413_PlaylistManager extends IntentService {
	
	private static final String APP_PACKAGE = "com.example.player";
	private static final String PACKAGE = APP_PACKAGE + ".Audio617413";
	/**
	 * Built from PACKAGE, so for example ACTION_LOAD becomes
	 * "com.example.player.Audio617413.PlaylistManager.action.LOAD".
	 */
	final static String ACTION_PREFIX = PACKAGE + ".PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    final static String BROADCAST_PREFIX =PACKAGE + ".PlaylistManager.broadcast.";
    final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Extra keys are built from APP_PACKAGE, not PACKAGE, so EXTRA_STATUS is
     * "com.example.player.PlaylistManager.extra.STATUS"; senders and receivers must use these
     * constants rather than rebuilding the strings.
     */
    private static final String BASE_EXTRAS = APP_PACKAGE + ".PlaylistManager.extra.";
    final static String EXTRA_STATUS = BASE_EXTRAS + "STATUS";
    final static String EXTRA_FILENAME = BASE_EXTRAS + "FILENAME";
    final static String EXTRA_PLAYLIST_ID = BASE_EXTRAS + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = BASE_EXTRAS + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = BASE_EXTRAS + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRAS + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =BASE_EXTRAS + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRAS + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRAS + "MAX_AGE_MILLISECS";
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance and the next LOAD, EXPAND or SAVE
     * request sees it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a cancel intent on the main thread; the worker checks it after a load and before an
     * expand.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    /**
     * Creates an {@link Intent} to load the given playlist.
     * @param context The parent context.
     * @param filename File storing playlist to load
     * @return The requested intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio617413_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist accept a file of any age; a LOAD intent without this extra gets
        // the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Creates a new {@link Audio617413_PlaylistManager}.
     */
    public Audio617413_PlaylistManager() {
        super("Audio617413_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Loads a playlist from a file.
     * @param filename Name of file
     * @param maxAgeMillis Maximum age of the file; zero or less accepts any age
     * @return The loaded {@link Playlist}, or null if it is stale or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	PlaylistStatus loadStatus = null;    	    	
        // A fresh loader is stored in the field on each call so that a cancel from onStartCommand
        // reaches the one now running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before loading, so age is measured from the start of the
        		// request.
        		final long currTime = System.currentTimeMillis();
				loader.load(Audio617413_PlaylistManager.this, filename);
				// A cancelled or failed load without an exception leaves playlist null and the
				// status unchanged, so the caller still sees LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = currTime - loader.lastModified;
					// With maxAgeMillis 86400000 and a file modified 3600000 ms earlier, age is
					// 3600000 and the file is accepted; a negative age, from a timestamp ahead of
					// the clock, is rejected unless maxAgeMillis is zero or less.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.build(Audio617413_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before this method returns; the LOADED broadcast is
						// sent later by onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one because FileNotFoundException is
				// a subclass of it.
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
        	if (loadStatus != null) {
        		setStatus(loadStatus);
        	}
        }
        return playlist;
    }
    
	/**
	 * Reads the persisted copy rather than the instance field, so code without a service instance
	 * can query it; if nothing was ever stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    // The file name and the "STATUS" key must match those used in setStatus.
	    final SharedPreferences settings = contextWrapper.getSharedPreferences(PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
	    if (settings != null && settings.contains("STATUS")) {
	    	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Unlike ACTION_PREFIX and BROADCAST_PREFIX, this ends before "action." or "broadcast.", so it
     * is a leading part of both.
     */
    public static String getActionPrefix() {
    	return PACKAGE + ".PlaylistManager.";    	
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all leave saved false, which
     * ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
    	boolean saved = false;
    	if (playlistToSave != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// The playlist is wrapped in a loader kept in the field; onDestroy leaves it running
        	// while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlistToSave);
        	if (loader == null) {
        		return;
        	}
			try {
				loader.save(Audio617413_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				// The broadcast goes out after SAVED is committed, so a receiver that calls
				// getStatus sees SAVED.
				final Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(localIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    	if (!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * Updates both the in-memory field and the persisted copy; commit writes synchronously, so the
     * stored value is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
	    final SharedPreferences settings = getSharedPreferences(PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
	    if (settings != null) {
	    	final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());		
				editor.commit();
			}
		}
    }
    
    /**
     * Carries the current status name, so callers must call setStatus first, as every call site
     * here does.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is fetched in onCreate, which runs before any onHandleIntent call that
		// sends through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled during SAVING, so a save in progress can finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra the default is one day (86400000 ms); createLoadIntent always
            	// puts 0, which means any age.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
        	    	broadcastError(filename, null);
					return;
            	}
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	// check for cancellation request
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
        	    	broadcastError(filename, null);
            	} else if (playlist != null) { // loaded playlist successfully
            		if (playlist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load, before the broadcast
						// is sent.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
            		}
				} else {
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever the load left: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING when the loader failed without an exception.
					localIntent.putExtra(EXTRA_STATUS, status.name());
            		localIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(localIntent);
            	}
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Expanding needs an earlier load or expand to have set currentPlaylist.
        		final Playlist oldPlaylist = currentPlaylist;
        		if (oldPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		final String playlistId = oldPlaylist.id;
        		Playlist expandedPlaylist = null;
            	String filename = null;
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes the empty-string test, so with the flag set savePlaylist
            	// is still called and then reports ERROR_SAVING.
            	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING , false);
            	if (cancelled) { // check for cancellation request
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	   	broadcastError(null, oldPlaylist.id);
		    	   	return;
            	} else if (oldPlaylist != null) {
            		final Resources res = getResources();
            		if (res != null) {
	            		// The expanded playlist keeps the old id and name, and the other metadata
	            		// is copied below.
	            		expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
	            		if (expander != null) {
		            		final String[] files = res.getStringArray(filesResId);
		            		final String[] titles = res.getStringArray(titlesResId);
		            		final String[] descriptions = res.getStringArray(descriptionsResId);
		            		final String[] trackTypes = res.getStringArray(trackTypesResId);
		            		expander.author = oldPlaylist.author;
		            		expander.description = oldPlaylist.description;
		            		expander.genre = oldPlaylist.genre;
		            		expander.year = oldPlaylist.year;
		            		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            		}
            		}
            	}
	        	// check for cancellation request
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	   	broadcastError(null, playlistId);
            	} else if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService is told before the broadcast and before currentPlaylist is
            		// replaced.
            		AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
	            		final Intent localIntent = new Intent();
	            		localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
	            		localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	            		localBroadcastManager.sendBroadcast(localIntent);
					}
					// The save runs after the EXPANDED broadcast, so listeners next see SAVING and
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
		        		savePlaylist(expandedPlaylist, filename);
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static currentPlaylist; if no playlist has been loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
        }
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy, which is what lets a cancel
		// take effect during a load or expand.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
    	// The cancel intent is still passed to super, so it is queued, and its onHandleIntent
    	// branch does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
