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
 * This Service, which runs on its own thread, is used to load a Playlist
 * off of the UI thread.  It broadcasts (via an Intent) when it's been loaded (or if an
 * error has occurred).  It can also expand the loaded Playlist with tracks from
 * resource arrays and save the loaded Playlist.
 * <p>
 * It can be run in any of these ways:
 * a. create an Intent with action getActionPrefix() + "action.LOAD" and
 *        pass it to Audio617412_PlaylistManager
 * b. call
 *        startService(Audio617412_PlaylistManager.createLoadIntent(context, filename));
 * c. create an Intent with action getActionPrefix() + "action.SAVE" and
 *        pass in the FILENAME extra
 * <p>
 * The broadcast intent posted back is either PLAYLIST_LOADED, which means the playlist
 * was loaded, or PLAYLIST_NOT_LOADED, which means it couldn't be loaded, in which
 * case you'll also get the STATUS extra to help you figure out why.
 * <p>
 * This Service exposes two utility methods to help manage access to the playlist
 * and the status:  getCurrentPlaylist() and getStatus().  You can exercise precise control
 * over the shared playlist using the package-private method setCurrentPlaylist().
 * Lastly, you can ask for information on whether the Service is expanding a playlist
 * and is currently loading or saving a playlist using
 * the following group of static convenience methods:
 * <ul>
 * <li>isExpanding()
 * <li>isLoadingOrExpanding()
 * <li>isSavingOrExpanding()
 * </ul>
 */
public class Audio617412_PlaylistManager extends IntentService {

  /**
   * Kept in step with the value persisted by setStatus; broadcasts read this field for their
   * STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it is shared by every instance and outlives the service; load, expand and
   * setCurrentPlaylist all replace it.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Once CANCEL sets this, it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Audio617412_PlaylistManager() {
    super("Audio617412_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the worker thread, one queued intent at a time.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (getActionPrefix().concat("action.LOAD").equals(action)) {
        // by default load only if file was not older than one day (86,400,000 milliseconds):
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(
          "com.example.app.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is 86,400,000 ms (24 h); createLoadIntent passes 0, which
        // means no limit.
        long maxAge = intent.getLongExtra(
          "com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before publishing, so a cancelled load reports ERROR with
          // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            // put it in static memory:
            if (playlist != null) {
              Intent playlistLoadedIntent = new Intent();
              playlistLoadedIntent.setAction(
                getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
              playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before the broadcast is sent.
              currentPlaylist = playlist;
              playlistLoadedIntent.putExtra(
                "com.example.app.PlaylistManager.extra.FILENAME", filename);
              playlistLoadedIntent.putExtra(
                "com.example.app.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);
              broadcastManager.sendBroadcast(playlistLoadedIntent);
            }
          } else {
            // STATUS carries whatever loadPlaylist left in status, e.g. STALE or NOT_FOUND.
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(
              getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistNotLoadedIntent.putExtra(
              "com.example.app.PlaylistManager.extra.STATUS", status.name());
            playlistNotLoadedIntent.putExtra(
              "com.example.app.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (getActionPrefix().concat("action.EXPAND").equals(action)) {
        // expand current playlist and, if asked to and its file has a name, save it:
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          Playlist expandedPlaylist = null;
          String playlistId = playlist.id;
          // Each resource id is 0 when its extra is absent.
          int filesResId = intent.getIntExtra(
            "com.example.app.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(
            "com.example.app.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(
            "com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(
            "com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra(
            "com.example.app.PlaylistManager.extra.FILENAME");
          // Saving needs SAVE_AFTER_EXPANDING true and a non-empty filename; a null filename still
          // reaches savePlaylist, which then reports ERROR_SAVING.
          boolean doSavePlaylist = !"".equals(filename) && intent.getBooleanExtra(
            "com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            Resources resources =
              playlist != null ? this.getResources() : null;
            if (resources != null) {
              // The builder is kept in a field so CANCEL or onDestroy can cancel it mid-build.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copy playback state so shuffle, repeat and position survive the expansion.
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                expander.currentTrack = playlist.currentTrack;
                expander.currentPosition = playlist.currentPosition;
                expandedPlaylist = expander.addTracks(
                  files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled builder wins even if build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // let AudioService know the playlist has been expanded
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent playlistExpandedIntent = new Intent();
              playlistExpandedIntent.setAction(
                getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
              playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // put it in static memory:
              currentPlaylist = expandedPlaylist;
              playlistExpandedIntent.putExtra(
                "com.example.app.PlaylistManager.extra.PLAYLIST_ID",
                expandedPlaylist.id);
              broadcastManager.sendBroadcast(playlistExpandedIntent);
            }
            if (doSavePlaylist) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (getActionPrefix().concat("action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the in-memory playlist; a null playlist or filename ends in ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
          "com.example.app.PlaylistManager.extra.FILENAME"));
      } else if (getActionPrefix().concat("action.CANCEL").equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns the prefix of the actions this PlaylistManager handles.  They all start with
   * the String this method returns.  Here's the full list:
   * <ul>
   * <li>action.LOAD
   * <li>action.EXPAND
   * <li>action.SAVE
   * <li>action.CANCEL
   * </ul>
   * @return the action namespace prefix
   */
  public static String getActionPrefix() {
    // Extra keys use the separate "com.example.app.PlaylistManager.extra." namespace, not this
    // prefix.
    return "com.example.app.Audio617412.PlaylistManager.";
  }

  /**
   * Returns the playlist currently loaded in memory, if any.  When we load a
   * Playlist object off the UI thread we store it in static memory.
   * @return currently loaded Playlist, or null.
   */
  static Playlist getCurrentPlaylist() {
    // Null until something is loaded, expanded or set.
    return currentPlaylist;
  }

  /**
   * Returns true if <code>PlaylistManager</code> is currently expanding a playlist.
   * Do not call this from the UI thread (it does I/O).
   * @param wrapper the context
   * @return true if expanding; false otherwise
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    // Reads the persisted status, so it reflects the last setStatus even after the service has
    // stopped.
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if <code>PlaylistManager</code> is currently loading or expanding a playlist.
   * Do not call this from the UI thread (it does I/O).
   * @param wrapper the context
   * @return true if loading or expanding; false otherwise
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if <code>PlaylistManager</code> is currently saving or expanding a
   * playlist.
   * Do not call this from the UI thread (it does I/O).
   * @param wrapper the context
   * @return true if saving or expanding; false otherwise
   */
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns the most recently stored status.  Typically this only makes
   * sense to call when we're not loading or saving a playlist; this allows you to figure
   * out why (e.g., status ERROR_LOADING).  But it can be useful to know the status at any
   * time.
   * @param wrapper the Context
   * @return the PlaylistStatus
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    // UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored string
    // is not a PlaylistStatus name.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(
      "com.example.music.Audio617412.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString(
          "STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Package-private method used to put a Playlist into memory.
   * @param playlist playlist to load into memory
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Creates an Intent to load the Playlist stored under filename.
   * You must pass this Intent into startService.
   * @param contextWrapper context
   * @param filename  filename
   * @return intent to load playlist specified in filename
   */
  static Intent createLoadIntent(Context contextWrapper, String filename) {
    Intent intent = new Intent(
      getActionPrefix().concat("action.LOAD"), null, contextWrapper,
      Audio617412_PlaylistManager.class);
    intent.putExtra(
      "com.example.app.PlaylistManager.extra.FILENAME", filename);
    // 0 disables the age check, unlike the 24 h default used when the extra is absent.
    intent.putExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Handles the CANCEL action by killing any in-progress jobs.  If this is not called
   * then onDestroy will safely clean up anyway (which does nothing if the jobs are
   * already complete).
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // This literal must stay equal to getActionPrefix() plus "action.CANCEL".
      if (("com.example.app.Audio617412.PlaylistManager.action.CANCEL").equals(action)) {
        // Handled here on the main thread so it takes effect while the worker is still busy with
        // an earlier intent.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Kill any in-progress jobs (safe even if they're already done).
   */
  @Override
  public void onDestroy() {
    // signal playlist loading to cancel (unless we're writing out a file, which
    // should always complete):
    if (status != PlaylistStatus.SAVING && loader != null) {
      // A running save is left to finish because status is SAVING while it writes.
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Loads the Playlist stored under filename, unless it is older than maxAgeMillisecs.
   * @param filename file the playlist is stored in
   * @param maxAgeMillisecs maximum age of the file; 0 or less means no limit
   * @return a Playlist, or null
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // Taken before open so the time spent opening does not count toward the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // Returns null without changing status, which stays LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        }
        // check for staleness:
        long refreshAgeMillisecs = now - loader.lastModified;
        if (maxAgeMillisecs > 0 &&
            (refreshAgeMillisecs < 0 ||
             refreshAgeMillisecs > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.build(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Either sets SAVED and sends PLAYLIST_SAVED, or sets ERROR_SAVING and sends ERROR, for null
   * input and IOException alike.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // save playlist to file:
    if (playlist != null && filename != null && !"".equals(filename)) {
      // Set before the loader is replaced, so onDestroy will not cancel this save.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(
          getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(
          "com.example.app.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
        // Skips the error path below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is set first so a broadcast built right after carries the new name; commit writes
   * synchronously so getStatus sees it at once.
   */
  private void setStatus(PlaylistStatus statusVal) {
    this.status = statusVal;
    SharedPreferences prefs = getSharedPreferences(
      "com.example.music.Audio617412.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("STATUS", statusVal.name());
        edit.commit();
      }
    }
  }

  /**
   * STATUS comes from the current status field, so setStatus must run first; FILENAME and
   * PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    // tell listeners that loading, expanding or saving the playlist failed
    Intent errorIntent = new Intent();
    errorIntent.setAction(
      getActionPrefix().concat("broadcast.ERROR"));
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(
      "com.example.app.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      errorIntent.putExtra(
        "com.example.app.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(
        "com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

}
