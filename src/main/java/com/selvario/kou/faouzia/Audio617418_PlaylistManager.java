/*
 * Loads, expands and saves a playlist on the single worker thread of an IntentService, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus through setStatus, which keeps it in the field and in SharedPreferences, so the
 * static getStatus helpers can still read it after the service has gone. The static sharedPlaylist
 * is the hand-off between steps: a load or expansion replaces it, and expand and save read it.
 * Cancel requests are caught in onStartCommand on the main thread, so they can flag the loader or
 * expander while the worker thread is still busy.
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

public class Audio617418_PlaylistManager extends IntentService {
	/**
	 * Each load and each save replaces this loader; the main thread marks it CANCELLED from
	 * onStartCommand, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader; // NB: May be used from within onDestroy
	private volatile Playlist.PlaylistExpander expander; // NB: May be used within onDestroy
	/**
	 * Mirrors the value last persisted by setStatus; its name is what error and not-loaded
	 * broadcasts carry.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only ever set to true and never cleared, so once a cancel arrives every later LOAD or EXPAND
	 * on this instance reports cancelled.
	 */
	private volatile boolean cancelled; // Set from onStartCommand when a cancel request arrives
	
	
	/**
	 * Static, so it outlives service instances; it stays null until a successful load or
	 * expansion, or until setCurrentPlaylist.
	 */
	private static Playlist sharedPlaylist;
	
	
	
	/**
	 * Shared by the request actions and the broadcast actions, and handed out by getActionPrefix.
	 */
	private final static String ACTION_PREFIX = 
		"com.selvario.kou.faouzia.Audio617418.PlaylistManager.";

	// Actions for intents to request work.
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";	
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
	
	// Actions for intents to broadcast results.
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + 
		"broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + 
		"broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent data fields for communication.
	private final static String EXTRA_PREFIX = 
		"com.selvario.kou.faouzia.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE = 
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "PLAYLIST_ID";
	
	
	// This is where we persistently store our status so that we are 
	// still able to report it after this Service dies.
	private final static String SHARED_PREFS_NAME = 
		"com.example.audioapp.Audio617418.PlaylistManager";
	private final static String SHARED_PREFS_STATUS = "STATUS";

	public Audio617418_PlaylistManager() {
		super("Audio617418_PlaylistManager");
	}
	
	
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled; every result goes out through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String intentAction = intent.getAction();
		if (ACTION_LOAD.equals(intentAction)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			final long maxPlaylistAgeMillisecs =  intent.getLongExtra(EXTRA_MAX_AGE,
					86400000L);
			// A null or empty filename skips loading and reports ERROR_LOADING.
			if (playlistFilename != null && !"".equals(playlistFilename)) {
				final Playlist loadedPlaylist = 
					loadPlaylist(playlistFilename, maxPlaylistAgeMillisecs);
				// Cancellation is checked only after loadPlaylist returns, so a playlist that was
				// built is dropped, status is overwritten with CANCELLED_LOADING, and
				// sharedPlaylist keeps its old value.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (loadedPlaylist != null){
					final Intent loadedIntent = new Intent();
			         loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			         loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			         // Assigned before the broadcast goes out, so receivers that call
			         // getCurrentPlaylist get the new playlist.
			         sharedPlaylist = loadedPlaylist;
			         loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			         loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
			        		 loadedPlaylist.id);
			         broadcaster.sendBroadcast(loadedIntent);
				} else {
					// Send a broadcast to notify that the playlist could NOT 
					// be loaded.
					final Intent notLoadedIntent = new Intent();
				    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				    broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			}
		} else if (ACTION_EXPAND.equals(intentAction)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Taken as a local copy, so setCurrentPlaylist cannot swap the playlist in the middle
			// of an expansion.
			final Playlist originalPlaylist = sharedPlaylist;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			
		
			Playlist expandedPlaylist = null;
			String originalPlaylistId = 
				(originalPlaylist != null)? originalPlaylist.id : null;
			// A missing extra yields 0, which is not a valid resource id, so getStringArray would
			// throw; callers must supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty test, so the flag can still be true; savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding =
				!"".equals(playlistFilename) 
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (originalPlaylist != null)? 
						originalPlaylist.id : null);
				return;
			} else if (originalPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					originalPlaylistId = originalPlaylist.id;
					// Stored in the field before any work, so onStartCommand or onDestroy can
					// cancel it while addTracks runs.
					expander = new Playlist.PlaylistExpander(
							originalPlaylist.id, originalPlaylist.name);
					if (expander != null) {
						final String[] filesArray =
							resources.getStringArray(filesResId);
						final String[] titlesArray =
							resources.getStringArray(titlesResId);
						final String[] descriptionsArray = 
							resources.getStringArray(descriptionsResId);
						final String[] trackTypesArray =
							resources.getStringArray(trackTypesResId);
						// Carry the original playlist's settings over to the
						// expanded playlist.
						expander.trackCount = originalPlaylist.trackCount;
						expander.maxAgeMillisecs = originalPlaylist.maxAgeMillisecs;
						expander.trackOrder = originalPlaylist.trackOrder;
						expander.repeatMode = originalPlaylist.repeatMode;
						expandedPlaylist = expander.addTracks(filesArray, titlesArray, 
							descriptionsArray, trackTypesArray).build();
						
					}
				}
			}
			// The expander may have been cancelled from the main thread during addTracks, so this
			// is tested before the result is used.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if (expandedPlaylist != null){
				// The order is: status EXPANDED, AudioService told, sharedPlaylist replaced and
				// broadcast sent, then an optional save that moves the status on to SAVING and
				// SAVED.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
							expandedPlaylist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, playlistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE.equals(intentAction)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist originalPlaylist = sharedPlaylist;
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever sharedPlaylist holds now; if it is null the save reports
			// ERROR_SAVING.
			savePlaylist(originalPlaylist, playlistFilename);
		} else if (ACTION_CANCEL.equals(intentAction)) {
			// Nothing to do. The cancelled flag has already been set in 
			// onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the persisted value, so it works from any context even when the service is not
	 * running; it returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = 
			context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(SHARED_PREFS_STATUS)) {
				final String statusStr = 
					sharedPrefs.getString(SHARED_PREFS_STATUS, 
							PlaylistStatus.UNKNOWN.name());
				retval = PlaylistStatus.valueOf(statusStr);
			}
		}
		return retval;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 disables the staleness test, so any readable file loads whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
				Audio617418_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	@Override
	public void onDestroy() {
		// Skipped while SAVING, because in that state the loader field holds the loader that is
		// writing the file.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& ( loader.isPending() || loader.isRunning())) {
			loader.state = 
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
				&& ( expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Returns null when the load is cancelled, fails, is stale, finds no file or hits an I/O
	 * error, with status set to match each case except cancel and failure.
	 */
	private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMillisecs) {
		Playlist playlist = null; // The playlist we're trying to load.
		// Assigned to the field before load, so a cancel from the main thread can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the file is read, so the age is measured from the
				// start of the load.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: now is 1,000,000 and lastModified is 900,000, so the age is 100,000,
				// well under the one-day default of 86,400,000, and the playlist is fresh. A
				// negative age, from a file time in the future, counts as stale whenever the test
				// is on.
				final long playlistAgeMillisecs = 
					currentTimeMillis - loader.lastModified;
				if ((maxPlaylistAgeMillisecs > 0)
					     && 
					     (playlistAgeMillisecs < 0 
					      ||
					      playlistAgeMillisecs > 
					      maxPlaylistAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// Called before onHandleIntent checks for cancellation, so AudioService can
					// hear of a playlist that is then reported as cancelled.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING; otherwise it writes
	 * through a new loader that replaces the field, then broadcasts SAVED.
	 */
	private void savePlaylist(Playlist playlist,
			String playlistFilename) {
		if (playlist == null 
				|| playlistFilename == null 
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					// Send a broadcast to notify that the playlist has been 
					// saved.
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPrefs = 
			getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor sharedPrefsEditor = 
				sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(SHARED_PREFS_STATUS, newStatus.name());
				sharedPrefsEditor.commit();
			}
		}
	}
	/**
	 * Sends the status held at the moment of the call, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	/**
	 * Whatever is set here is the playlist that the next EXPAND or SAVE uses.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
		
	}
	
}
