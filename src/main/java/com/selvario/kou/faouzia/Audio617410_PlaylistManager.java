/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is intercepted on the main thread in onStartCommand, which sets volatile flags that the
 * worker checks afterwards. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static query helpers can read it from other components without a
 * service instance. Outcomes go out as local broadcasts. Loaded or expanded playlists are stored
 * in the static currentPlaylist and passed to AudioService before receivers are told.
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

public class Audio617410_PlaylistManager extends IntentService {
	
	/**
	 * These are volatile because the worker thread replaces them while onStartCommand and
	 * onDestroy cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives, later LOAD and EXPAND requests handled by
	 * this service instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is readable when no service is running.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio617410_PlaylistManager() {
		super("Audio617410_PlaylistManager");
	}

	/**
	 * A maximum age of 0 disables the staleness check, because loadPlaylist only applies it when
	 * maxAgeInMS is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.example.audioapp.Audio617410.PlaylistManager.action.LOAD", null, context,
				Audio617410_PlaylistManager.class);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.example.audioapp.Audio617410.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The flags are set before super queues the intent; the CANCEL intent itself later
			// reaches onHandleIntent, where it does nothing.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the built playlist, or null when the file is stale or missing, fails to read, or the
	 * loader reports cancellation or failure. In the last case the status stays as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMS) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					// A negative age, meaning a modification time in the future, also counts as
					// stale. Example: maxAge 86400000 and lastModified two days earlier give age
					// 172800000, so the status is STALE.
					if (maxAgeInMS > 0 && (age < 0 || age > maxAgeInMS)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status and yields UNKNOWN when none has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.example.audioapp.Audio617410.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.example.audioapp.Audio617410.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and goes straight to the
		// error path.
		boolean errorSaving = playlist == null || filename == null
				|| "".equals(filename);
		if (!errorSaving) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// The saved broadcast is sent only after the status is SAVED.
					Intent intent = new Intent();
					intent.setAction("com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			}
		}
		if (errorSaving) {
			// broadcastError reads the status field, so ERROR_SAVING must be set before it is
			// called.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(
				"com.example.audioapp.Audio617410.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call right afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.Audio617410.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever the status field holds at send time, so callers set the status
		// first.
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus checkStatus = getStatus(contextWrapper);
		return checkStatus == PlaylistStatus.LOADING
				|| checkStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus checkStatus = getStatus(contextWrapper);
		return checkStatus == PlaylistStatus.SAVING
				|| checkStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader busy saving is left running so the file write is not interrupted.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.audioapp.Audio617410.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
				final long maxAgeInMS = intent.getLongExtra(
					"com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMS);
					// Cancellation takes precedence over any playlist that was produced.
					final boolean cancelledLoading = cancelled || (loader != null 
						&& loader.isCancelled()) || (expander != null 
						&& expander.isCancelled());
					
					if (cancelledLoading) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is updated before sendBroadcast is
						// called, so receivers reading getCurrentPlaylist see the new one.
						Audio617410_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast
							.setAction("com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// when the loader gave up without throwing.
						broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.example.audioapp.Audio617410.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the current static playlist; with none, ERROR_EXPANDING is
				// broadcast without an id.
				final Playlist oldPlaylist = Audio617410_PlaylistManager.currentPlaylist;
				if (oldPlaylist != null) {
					final String oldId = oldPlaylist.id;
					
					// Resource ids default to 0 when the extras are missing.
					final int filesResId = intent.getIntExtra(
						"com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
						"com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
						"com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
						"com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a filename that is not empty.
					final boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					Playlist newPlaylist = null;
					// A cancel that arrived earlier stops the work before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] files = resources
									.getStringArray(filesResId);
								final String[] titles = resources
									.getStringArray(titlesResId);
								final String[] descriptions = resources
									.getStringArray(descriptionsResId);
								final String[] trackTypesStr = resources
									.getStringArray(trackTypesResId);
								// The new playlist inherits the old one's id and name through the
								// constructor, and its remaining metadata here.
								expander.title = oldPlaylist.title;
								expander.subtitle = oldPlaylist.subtitle;
								expander.artist = oldPlaylist.artist;
								expander.thumbnail = oldPlaylist.thumbnail;
								newPlaylist = expander.addTracks(files, 
									titles, descriptions, trackTypesStr).build();
							}
						}
					}
					
					// This catches a cancel that arrived during addTracks or build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.
								setAction("com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the expanded one.
							Audio617410_PlaylistManager.currentPlaylist = newPlaylist;
							broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}

						// Saving moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.example.audioapp.Audio617410.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, but only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(Audio617410_PlaylistManager.currentPlaylist,
					intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.audioapp.Audio617410.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
