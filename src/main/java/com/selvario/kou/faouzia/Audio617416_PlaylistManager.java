/*
 * Loads, expands and saves a playlist on an IntentService worker thread and reports each outcome
 * through local broadcasts and a status string kept in private SharedPreferences. Callers send
 * LOAD, EXPAND, SAVE or CANCEL intents, and the worker handles them in arrival order. CANCEL also
 * acts at once in onStartCommand by setting flags on the shared loader and expander. A successful
 * LOAD or EXPAND stores its result in the static currentPlaylist, which a later EXPAND or SAVE
 * reads. EXPAND and SAVE therefore need a playlist set earlier by LOAD, EXPAND or
 * setCurrentPlaylist.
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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step's status
 * is also written to SharedPreferences so that other components can read it with getStatus.
 */
public class Audio617416_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value written by setStatus. broadcastError reads this field for its STATUS
	 * extra, so setStatus must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a CANCEL intent and read by the worker. It is never cleared, so
	 * every later LOAD or EXPAND handled by the same service instance also ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy touch loader and expander on the main thread
	 * while the worker replaces them. loadPlaylist and savePlaylist each install a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance. LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE take their input from it.
	 */
	private static Playlist currentPlaylist;

	public Audio617416_PlaylistManager() {
		super("Audio617416_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.selvario.kou.faouzia.Audio617416.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.selvario.kou.faouzia.Audio617416.PlaylistManager.action.LOAD", null, context, Audio617416_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", filename);
		// Zero turns off the age check in loadPlaylist, so this load accepts a file of any age.
		// Only an intent without this extra gets the default maximum.
		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service. A missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.selvario.kou.faouzia.Audio617416.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			returnStatus = PlaylistStatus.valueOf(statusName);
		}
		return returnStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader held during SAVING is left alone, so destroying the service does not cancel a
		// save through this path. A pending or running expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ("com.selvario.kou.faouzia.Audio617416.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME");
			final long maxAgeMillisecs = intent.getLongExtra("com.selvario.kou.faouzia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(filename != null && !"".equals(filename)) {
				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. It leaves LOADING
				// when the loader is cancelled or reports failure and returns null.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Check for cancel.
				if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The NOT_LOADED broadcast carries the status loadPlaylist left, for example STALE
				// for a file that was too old, so receivers can tell why loading failed.
				if(playlist == null) {
					// Broadcast failure to load
					Intent responseIntent = new Intent();
					responseIntent.setAction("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.STATUS", status.name());
					responseIntent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(responseIntent);
				}
				else {
					// Broadcast successful load.
					if(playlist != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_LOADED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is assigned before sending, so a receiver that calls
						// getCurrentPlaylist gets this playlist.
						currentPlaylist = playlist;
						responseIntent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", filename);
						responseIntent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
					return;
				}
			}
			else {
				// A null or empty filename skips loading entirely. For null, the error broadcast
				// has no filename extra.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ("com.selvario.kou.faouzia.Audio617416.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Get the current playlist, which is the one to be expanded.
			Playlist playlist = currentPlaylist;
			// Without a playlist from an earlier step, EXPAND fails at once and the error carries
			// neither filename nor id.
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				String playlistId = playlist.id;

				// Get the string-array resource IDs for the files, titles, descriptions and 
				// track types of the individual tracks that comprise the playlist.
				int filesResId = intent.getIntExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.selvario.kou.faouzia.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.selvario.kou.faouzia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.selvario.kou.faouzia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				// Get other info.
				boolean save = false;
				String filename = intent.getStringExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME");
				// For a null filename, "".equals returns false, so SAVE_AFTER_EXPANDING is still
				// read and savePlaylist later rejects the name with ERROR_SAVING. Only an empty
				// string suppresses saving.
				if(!"".equals(filename)) {
					save = intent.getBooleanExtra("com.selvario.kou.faouzia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				// Check for cancel.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					Playlist newPlaylist = null;
					if (playlist != null) {
						Resources res = getResources();
						if(res != null) {
							// The expander is stored in the field before building, so a CANCEL
							// arriving during addTracks can reach it through onStartCommand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// Each resource id defaults to 0 when its extra is absent.
								// getStringArray throws Resources.NotFoundException for an id it
								// cannot find, so callers must supply all four.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								// Header fields are copied from the current playlist. Only the
								// tracks come from the four resource arrays.
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// playlist now holds the expansion result, or null if getResources or build
					// gave null. playlistId was captured earlier so error broadcasts can still
					// name the original.
					playlist = newPlaylist;
				}

				// Check for cancel.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast successful expansion.
					if(playlist != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						responseIntent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}

					// Saving runs after the EXPANDED broadcast on the same worker pass, so status
					// moves on to SAVING and then to SAVED or ERROR_SAVING.
					if(save) {
						savePlaylist(playlist, filename);
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if ("com.selvario.kou.faouzia.Audio617416.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever currentPlaylist holds at this moment. If none is set,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);
		}
		else if ("com.selvario.kou.faouzia.Audio617416.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as CANCEL is sent, not after queued intents, which
		// is how it can interrupt work already inside onHandleIntent.
		if(intent != null && "com.selvario.kou.faouzia.Audio617416.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true; // Signal running work to stop.
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// error stays true unless the save completes. A null playlist, a null or empty filename,
		// or an IOException all end in ERROR_SAVING and an error broadcast.
		boolean error = true;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing loader here means a later CANCEL or onDestroy acts on this saving loader,
			// not on a previous load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);

					// Broadcast successful save.
					Intent intent = new Intent();
					intent.setAction("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (error)	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is captured before loading, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				// Check whether playlist is older than maxAgeMillisecs.
				long fileAge = now - loader.lastModified;
				// Example: with maxAgeMillisecs 1000, a file modified 1500 ms before now gives
				// fileAge 1500 and is STALE. A lastModified later than now gives a negative age
				// and is also STALE. A maximum of 0 or less skips the check.
				if(maxAgeMillisecs > 0L && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.build(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told as soon as the playlist is built, before onHandleIntent
				// checks for cancel or broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} 
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for NOT_FOUND to be reported instead of ERROR_LOADING. playlist stays
				// null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)	{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Same preference file and key that getStatus reads.
		SharedPreferences prefs = getSharedPreferences("com.selvario.kou.faouzia.Audio617416.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus called after this returns sees the
				// new value.
				ed.commit(); 
			}
		}
	}

	/**
	 * Filename and id extras are added only when non-null, so receivers must handle their absence.
	 * STATUS always comes from the field set by the preceding setStatus.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error.
		Intent intent = new Intent();
		intent.setAction("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent); 
	}

}
