/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a playlist file
 * through Playlist.PlaylistLoader, an expand intent adds tracks from string-array resources to the
 * current playlist through Playlist.PlaylistExpander, and a save intent writes the current
 * playlist back through a loader. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static status checks can read it from any ContextWrapper. Each outcome
 * is announced with a LocalBroadcastManager broadcast carrying the file name, playlist id or
 * status. The loaded or expanded playlist sits in a static field, and a cancel intent is caught in
 * onStartCommand before it is queued.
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

public class Audio617411_PlaylistManager extends IntentService
{
	// some statics for intents
	private static final String ACTION_PREFIX = "com.selvario.kou.faouzia.Audio617411.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.selvario.kou.faouzia.PlaylistManager.";
	// manager action Intents
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	// manager string extras
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	// manager long extras
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Equals 86,400,000 ms and applies only when a load intent carries no max-age extra; intents
	 * from createLoadIntent carry 0, which turns the age test off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// 1 day
	// manager boolean extras
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// manager int extras
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// manager broadcast Intents
	private static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// dynamic state broadcast Intent extra values
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Name of the preferences file that holds the status under PREFS_STATUS_KEY, stored as the
	 * enum constant's name.
	 */
	private static final String PREFS_NAME = "com.selvario.kou.faouzia.Audio617411.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives each intent and each service instance and is reachable through the
	 * accessors; successful loads and expands replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These volatile fields are written on the worker thread in onHandleIntent and read on the
	 * main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set on the main thread by a cancel intent and checked by the worker before expanding and
	 * after loading.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio617411_PlaylistManager()
	{
		super("Audio617411_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// The intent targets this class, so starting it delivers it here; the 0 max age makes
		// loadPlaylist skip its staleness test, so any file age is accepted.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio617411_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads what setStatus wrote; with no stored key the result is UNKNOWN. A stored name that
		// matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(PREFS_STATUS_KEY))
			{
				String statusString = sharedPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper serviceInstance)
	{
		PlaylistStatus status = getStatus(serviceInstance);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper serviceInstance)
	{
		PlaylistStatus status = getStatus(serviceInstance);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper serviceInstance)
	{
		PlaylistStatus status = getStatus(serviceInstance);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// if we're stopping, make sure the playlist manager has stopped
		if (status != PlaylistStatus.SAVING && 
				playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// A loader in use for a save is left alone so the save is not marked cancelled;
			// otherwise a pending or running load is flagged by setting its state directly.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intentParam)
	{
		// only handle non-null intents
		if (intentParam != null)
		{
			// assume it's one of our intents
			final String action = intentParam.getAction();
			// The status becomes LOADING before anything else, so observers see it during the file
			// read; a null or empty name ends at ERROR_LOADING with an error broadcast.
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// Load a playlist from a resource name (a filename)
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intentParam.getStringExtra(EXTRA_FILENAME);
				final long maxFileAgeMillis = intentParam.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxFileAgeMillis);
				
				// A cancelled loader ends the load as a cancel. So does an expander left
				// cancelled by an earlier expand. Either way the status from loadPlaylist is
				// replaced by CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					// cancelled before or after playlistLoader finished, so forget it
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null)
				{
					Intent bcastingIntent = new Intent();
					bcastingIntent.setAction(BCAST_PLAYLIST_LOADED);
					bcastingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only on success; a NOT_LOADED result leaves
					// the previous playlist in place.
					currentPlaylist = playlist;
					bcastingIntent.putExtra(EXTRA_FILENAME, fileName);
					bcastingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcastingIntent);
				}
				else
				{
					Intent bcastingIntent = new Intent();
					bcastingIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					bcastingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell a stale file from a missing one.
					bcastingIntent.putExtra(EXTRA_STATUS, status.name());
					bcastingIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(bcastingIntent);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// Expand the current playlist from string array resources
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap it in the
				// middle of the expand.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					
					// A resource id missing from the intent defaults to 0, which
					// Resources.getStringArray rejects with Resources.NotFoundException.
					int filesResId = intentParam.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intentParam.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intentParam.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intentParam.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intentParam.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so with the flag set, savePlaylist later
					// ends at ERROR_SAVING; an empty name turns saving off.
					boolean saveAfterExpanding = !"".equals(fileName) && intentParam.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Stored in the field before use so a cancel arriving on the main
								// thread can reach the expander while it works.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The builder starts from the existing playlist's contents,
									// and addTracks adds to them.
									playlistExpander.folder = playlist.folder;
									playlistExpander.items = playlist.items;
									playlistExpander.path = playlist.path;
									playlistExpander.count = playlist.count;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}							
							}
						}
					}
					
					// Cancellation during addTracks or build outranks a built result, so a
					// cancelled expand does not replace the current playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent bcastingIntent = new Intent();
							bcastingIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							bcastingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcastingIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcastingIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs SAVING then SAVED or ERROR_SAVING, so after a saving expand the
							// persisted status is a save status, not EXPANDED.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Save the current playlist to a file
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String fileName = intentParam.getStringExtra(EXTRA_FILENAME);
				// A null playlist or a null or empty name is turned into ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String fileName, long maxFileAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the read, so the file age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled or failed load returns null from here without a new status, so the
				// caller's LOADING status stays in place.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// For example, lastModified two days back gives 172,800,000 > 86,400,000
					// under the default age, so the file is STALE. A negative age, meaning a
					// timestamp in the future, is also stale.
					long fileAgeMillis  = now - playlistLoader.lastModified;
					// A max age of zero or less disables the test, so a load from createLoadIntent
					// builds even a week-old file.
					if (maxFileAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxFileAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					// deserialize playlist
					playlist = playlistLoader.build(this);
					
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the playlist here, before onHandleIntent checks for
					// cancellation.
					AudioService.onPlaylistLoaded(playlist);
				}
	        }
			catch (FileNotFoundException e)
		    {
		    	// This catch must stay first: FileNotFoundException is a subclass of IOException,
		    	// so after the IOException catch it would be unreachable, which the compiler
		    	// rejects.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch (IOException e)
		    {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }			
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The save uses the playlistLoader field; onDestroy skips it while the status is
			// SAVING, but a cancel intent still flags it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try
			{
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent bcastingIntent = new Intent();
				bcastingIntent.setAction(BCAST_PLAYLIST_SAVED);
				bcastingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastingIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(bcastingIntent);
			}
			catch (IOException e)
		    {
				// failed to save
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
		    }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so the cancel reaches work
			// already running instead of waiting behind it; super.onStartCommand still queues the
			// intent, and onHandleIntent does nothing with it.
			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// flag that we're to cancel
				cancelled = true;
				
				// make sure the playlist manager has stopped
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf with no start id asks for the whole service to stop, not just this
				// start request.
				stopSelf();
			}					
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is set first so broadcastError and the NOT_LOADED broadcast read the new value;
	 * commit writes before returning, so getStatus in another component sees it by the time the
	 * broadcast arrives.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFS_STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Each failure or cancel ends here after setStatus, so EXTRA_STATUS tells receivers which one
	 * happened; a null name or id is left out rather than sent as a null extra.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent bcastingIntent = new Intent();
		bcastingIntent.setAction(BCAST_ERROR);
		bcastingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastingIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			bcastingIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			bcastingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastingIntent);
	}
}
