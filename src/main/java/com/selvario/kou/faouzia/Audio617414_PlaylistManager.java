/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request intent at a
 * time, chosen by the intent's action. Each outcome is written as a status name to shared
 * preferences and sent as a local broadcast. The static helpers read that stored status, so other
 * components can check progress without a reference to the service. The current playlist sits in a
 * static field: a load or an expand replaces it, and a save or an expand reads it, so an expand or
 * a save needs a playlist set by an earlier load or by setCurrentPlaylist. A cancel is acted on in
 * onStartCommand on the main thread; it sets flags that the worker checks after loading or
 * expanding.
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

public class Audio617414_PlaylistManager extends IntentService {
	/**
	 * setStatus writes the status name under PREFERENCES_PLAYLIST_STATUS_KEY in this preferences
	 * file, and getStatus reads it back.
	 */
	public static final String PREFERENCES_NAME = 
		"com.example.player.Audio617414.PlaylistManager";

	public static final String PREFERENCES_PLAYLIST_STATUS_KEY = 
		"STATUS";

	/**
	 * onHandleIntent dispatches on these actions; CANCEL does its work in onStartCommand, and its
	 * queued copy does nothing in onHandleIntent.
	 */
	public static final String ACTION_LOAD_PLAYLIST = 
		"com.example.player.Audio617414.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND_PLAYLIST = 
		"com.example.player.Audio617414.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE_PLAYLIST = 
		"com.example.player.Audio617414.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = 
		"com.example.player.Audio617414.PlaylistManager.action.CANCEL";

	/**
	 * FILENAME is used in request intents and in result broadcasts alike, so receivers can match a
	 * result to its request.
	 */
	public static final String EXTRA_FILENAME = 
		"com.example.player.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A load intent without this extra gets ONE_DAY_IN_MILLISECS; a value of 0 or less turns off
	 * the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = 
		"com.example.player.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = 
		"com.example.player.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = 
		"com.example.player.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = 
		"com.example.player.PlaylistManager.extra.STATUS";

	/**
	 * These go out through LocalBroadcastManager, so only receivers in this app's process get
	 * them; ERROR carries STATUS and, when known, FILENAME and PLAYLIST_ID.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = 
		"com.example.player.Audio617414.PlaylistManager.broadcast.ERROR";

	public static final String PREFIX = 
		"com.example.player.Audio617414.PlaylistManager.";

	/**
	 * 24 h × 3600 s × 1000 ms = 86,400,000.
	 */
	public static final long ONE_DAY_IN_MILLISECS = 
		86400000L;

	/**
	 * Static, so it outlives each service instance that IntentService creates and stops as its
	 * queue fills and empties.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Holds the last value given to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = 
		PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a CANCEL intent; the load and expand branches read it after their
	 * work.
	 */
	private volatile boolean cancelled;

	/**
	 * Set in onCreate; every method that broadcasts assumes onCreate has already run.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio617414_PlaylistManager() {
		super("Audio617414_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, so loadPlaylist accepts the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				Audio617414_PlaylistManager.ACTION_LOAD_PLAYLIST, 
				null, 
				context, 
				Audio617414_PlaylistManager.class);

		intent.putExtra(Audio617414_PlaylistManager.EXTRA_FILENAME, 
				fileName);
		intent.putExtra(Audio617414_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);

		return(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = 
			LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running, this.loader is the saver built in savePlaylist, so it is not
		// marked cancelled here.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.loader != null && 
					(this.loader.isPending() || 
					 this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(this.expander != null && 
				(this.expander.isPending() || 
				 this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale, missing or
	 * unreadable. Only a fresh playlist is built and handed to AudioService. When the loader is
	 * cancelled or failed, the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if(this.loader != null) {
			try {
				// The time is taken before load, so time spent reading does not count toward the
				// file's age.
				long now = 
					System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				if(this.loader.isCancelled() || 
						this.loader.hasFailed()) {
					return(null);
				}
				
				// For example, with now = 100,000,000 and lastModified = 10,000,000, age =
				// 90,000,000, which is above the default 86,400,000, so the result is STALE. A
				// negative age, where the timestamp is later than now, is also treated as stale.
				long age = 
					now - this.loader.lastModified;
				
				if(maxAge > 0L && 
						(age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					
					return(null);
				}
				else {
					result = this.loader.build(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					/*
					 * Pass the playlist on to the
					 * AudioService.
					 */
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(result);
	}

	/**
	 * With no playlist or an empty or null filename, this reports ERROR_SAVING without writing
	 * anything.
	 */
	private void savePlaylist(Playlist playlist, 
			String filename) {
		if(playlist == null || 
				filename == null || 
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader object is reused to write the playlist, which is why onDestroy checks for
		// SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if(this.loader == null) {
			return;
		}

		try {
			this.loader.save(this, filename);

			// SAVED is set and PLAYLIST_SAVED is broadcast only when save returns without an
			// IOException.
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();

			intent.setAction(
					Audio617414_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(Audio617414_PlaylistManager.EXTRA_FILENAME, 
					filename);

			this.broadcastManager.sendBroadcast(intent);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent		local_intent;
		
		if(intent != null) {
			final String action = intent.getAction();
			
			if(Audio617414_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = 
					intent.getStringExtra(Audio617414_PlaylistManager.EXTRA_FILENAME);
				
				long maxAge = 
					intent.getLongExtra(Audio617414_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
							Audio617414_PlaylistManager.ONE_DAY_IN_MILLISECS);
				
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = 
						loadPlaylist(filename, maxAge);
					
					// Cancellation is checked only after loadPlaylist returns. A playlist loaded
					// while a cancel arrived has already gone to AudioService, but it is not
					// stored as current and an ERROR with CANCELLED_LOADING is sent instead.
					if(!this.cancelled && 
							(this.loader == null || 
							 !this.loader.isCancelled()) && 
							 (this.expander == null || 
							  !this.expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								local_intent = new Intent();

								local_intent.setAction(Audio617414_PlaylistManager.BROADCAST_PLAYLIST_LOADED);

								local_intent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist get this playlist.
								Audio617414_PlaylistManager.currentPlaylist = playlist;

								local_intent.putExtra(Audio617414_PlaylistManager.EXTRA_FILENAME, 
										filename);
								local_intent.putExtra(Audio617414_PlaylistManager.EXTRA_PLAYLIST_ID, 
										playlist.id);

								this.broadcastManager.sendBroadcast(local_intent);
							}
						}
						else {
							local_intent = new Intent();

							local_intent.setAction(Audio617414_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);

							local_intent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING
							// or a left-over LOADING apart.
							local_intent.putExtra(Audio617414_PlaylistManager.EXTRA_STATUS, 
									this.status.name());
							local_intent.putExtra(Audio617414_PlaylistManager.EXTRA_FILENAME, 
									filename);

							this.broadcastManager.sendBroadcast(local_intent);
						}
					}		
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
				else {
					// Reached for a null or empty filename; no file access is tried.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if(Audio617414_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static playlist, so it fails with ERROR_EXPANDING and
				// no ids when nothing was loaded or set.
				Playlist playlist = 
					Audio617414_PlaylistManager.currentPlaylist;

				Playlist result = null;

				int		files_res_id;
				int		titles_res_id;
				int		descriptions_res_id;
				int		track_types_res_id;
				String	filename;

				boolean save_after_expanding;

				if(playlist != null) {
					// Each missing resource extra defaults to 0; the four ids are read as string
					// arrays and passed together to addTracks.
					files_res_id = 
						intent.getIntExtra(Audio617414_PlaylistManager.EXTRA_FILES_RES_ID, 0);

					titles_res_id = 
						intent.getIntExtra(Audio617414_PlaylistManager.EXTRA_TITLES_RES_ID, 0);

					descriptions_res_id = 
						intent.getIntExtra(Audio617414_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);

					track_types_res_id = 
						intent.getIntExtra(Audio617414_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = 
						intent.getStringExtra(Audio617414_PlaylistManager.EXTRA_FILENAME);

					// An empty filename forces no save. A null filename still honours the flag,
					// and savePlaylist then reports ERROR_SAVING.
					save_after_expanding = 
						"".equals(filename) ? false : intent.getBooleanExtra(Audio617414_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
								false);

					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);

						return;
					}
					else if(playlist != null) {
						Resources res = getResources();

						if(res != null) {
							// The expander copies the current playlist's id, name and metadata,
							// then builds a new playlist with the added tracks; the original
							// object is not changed here.
							this.expander = new Playlist.PlaylistExpander(playlist.id, 
									playlist.name);

							if(this.expander != null) {
								this.expander.title = playlist.title;
								this.expander.author = playlist.author;
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;

								result = 
									this.expander.addTracks(res.getStringArray(files_res_id), 
											res.getStringArray(titles_res_id), 
											res.getStringArray(descriptions_res_id), 
											res.getStringArray(track_types_res_id)).build();
							}
						}
					}

					// A cancel that arrives during addTracks or build drops any result and reports
					// CANCELLED_EXPANDING.
					if(this.expander != null && 
							this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);

						return;
					}

					if(result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						/*
						 * Pass the playlist on to the
						 * AudioService.
						 */
						AudioService.onPlaylistExpanded(result);

						if(result != null) {
							local_intent = new Intent();

							local_intent.setAction(Audio617414_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);

							local_intent.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the expanded one.
							Audio617414_PlaylistManager.currentPlaylist = result;

							local_intent.putExtra(Audio617414_PlaylistManager.EXTRA_PLAYLIST_ID, 
									result.id);

							this.broadcastManager.sendBroadcast(local_intent);
						}

						// The save runs in the same worker call after the EXPANDED broadcast, so
						// receivers get EXPANDED before SAVED or ERROR.
						if(save_after_expanding) {
							savePlaylist(result, 
									filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if(Audio617414_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts ERROR.
				savePlaylist(Audio617414_PlaylistManager.currentPlaylist, 
						intent.getStringExtra(Audio617414_PlaylistManager.EXTRA_FILENAME));
			}
			else if(Audio617414_PlaylistManager.ACTION_CANCEL.equals(action)) {
				/*
				 * Cancelling is handled in onStartCommand.
				 */
			}
		}
	}

	/**
	 * Reads shared preferences rather than the service field, so it works from any ContextWrapper
	 * even when the service is not running. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
			cw.getSharedPreferences(Audio617414_PlaylistManager.PREFERENCES_NAME, 
					Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(Audio617414_PlaylistManager.PREFERENCES_PLAYLIST_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(Audio617414_PlaylistManager.PREFERENCES_PLAYLIST_STATUS_KEY, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return(status);
	}
	
	public static String getActionPrefix() {
		return(Audio617414_PlaylistManager.PREFIX);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio617414_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so the status is stored before the broadcast that usually
	 * follows, and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;

		this.status = status;

		prefs = 
			getSharedPreferences(Audio617414_PlaylistManager.PREFERENCES_NAME, 
					Context.MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor prefs_editor = 
				prefs.edit();

			if(prefs_editor != null) {
				prefs_editor.putString(Audio617414_PlaylistManager.PREFERENCES_PLAYLIST_STATUS_KEY, 
						status.name());

				prefs_editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return(Audio617414_PlaylistManager.currentPlaylist);
	}

	static boolean isExpanding(android.content.ContextWrapper cw) {
		return(Audio617414_PlaylistManager.getStatus(cw) == 
				PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper cw) {
		PlaylistStatus s = 
			Audio617414_PlaylistManager.getStatus(cw);

		return(s == PlaylistStatus.LOADING || 
				s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper cw) {
		PlaylistStatus ps = 
			Audio617414_PlaylistManager.getStatus(cw);

		return(ps == PlaylistStatus.SAVING || 
					ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends this.status, so callers set the status first; null arguments leave out their extras.
	 */
	private void broadcastError(String filename, 
			String playlistId) {
		Intent intent = 
			new Intent();

		intent.setAction(Audio617414_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audio617414_PlaylistManager.EXTRA_STATUS, 
				this.status.name());

		if(filename != null) {
			intent.putExtra(Audio617414_PlaylistManager.EXTRA_FILENAME, 
					filename);
		}

		if(playlistId != null) {
			intent.putExtra(Audio617414_PlaylistManager.EXTRA_PLAYLIST_ID, 
					playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread even while onHandleIntent is busy, so a cancel reaches a load or
	 * expand in progress. The intent is still passed on to super, which queues it.
	 */
	@Override
	public int onStartCommand(Intent intent, 
			int flags, 
			int startId) {
		if(intent != null) {
			final String action = 
				intent.getAction();

			if(Audio617414_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(this.expander != null) {
					this.expander.cancel();
				}

				stopSelf();
			}
		}

		return(super.onStartCommand(intent, 
				flags, 
				startId));
	}
}
