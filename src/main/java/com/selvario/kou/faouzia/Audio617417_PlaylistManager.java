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
 * Background service that handles load, expand and save requests for one shared playlist, one
 * intent at a time on a worker thread. Progress is kept as a status string in private preferences
 * and reported through local broadcasts.
 */
public class Audio617417_PlaylistManager extends IntentService
{
    /**
     * Static, so every caller shares it through the accessors below. It is replaced only after a
     * load or expand succeeds and was not cancelled.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_NAME = "com.example.player.Audio617417.PlaylistManager";
    private static final String ACTION_PREFIX = "com.selvario.kou.faouzia.Audio617417.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.selvario.kou.faouzia.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String STATUS_PREF = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audio617417_PlaylistManager()
    {
        super("Audio617417_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * These checks read the stored status, so they report the last state written even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist loadedPlaylist)
    {
        currentPlaylist = loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException for
     * a stored name with no matching constant, so renaming a PlaylistStatus constant breaks values
     * already saved.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS_PREF))
        {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here rather than in onHandleIntent, because intents are queued and a
        // cancel would otherwise wait until the current load or expand finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stops the service no matter which other starts are still pending.
            stopSelf();
        }

        // The cancel intent is still passed on, and it reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so a write already in progress is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as work begins.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE);

                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);

                    // Error broadcast
                    broadcastError(filename, null);

                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                // Any cancel seen during the load discards the result, even if a playlist was
                // read. The shared playlist then stays unchanged.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (loadedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(FILENAME_EXTRA, filename);
                        broadcast.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    else
                    {
                        // The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING. It
                        // stays LOADING when the loader only reported failure.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(STATUS_EXTRA, status.name());
                        broadcast.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);

                    // Cancelled broadcast
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);

                // Taken once, so a concurrent setCurrentPlaylist cannot change which playlist gets
                // expanded.
                Playlist originalPlaylist = currentPlaylist;

                String id = null;
                Playlist newPlaylist = null;

                if (originalPlaylist != null)
                {
                    id = originalPlaylist.id;

                    // All four ids must be supplied. A missing one defaults to 0, which is not a
                    // resource id, and getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saves only when the flag is true and the filename is not empty. A null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel received before this expand started.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Cancelled broadcast
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander keeps the original id and name, so the expanded
                            // playlist takes the original's place under the same id.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the original playlist's fields
                                expander.author = originalPlaylist.author;
                                expander.artworkUrl = originalPlaylist.artworkUrl;
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;

                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over a successfully built playlist, which is
                    // then discarded.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Cancelled broadcast
                        broadcastError(null, id);
                    }
                    else
                    if (newPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before the shared field is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // The save runs on this same thread after the broadcast, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Error broadcast
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // Expanding needs a playlist from an earlier load or setCurrentPlaylist. Here
                    // id is null, so the broadcast carries no id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Error broadcast
                    broadcastError(null, id);
                }
            }
            else
            if (ACTION_SAVE.equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                // A null playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            }
            else
            if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Only success returns early. Missing input and IOException both fall through to the
     * ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy can see it. onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(broadcast);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);

        // Error broadcast
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled())
                {
                    return null;
                }

                if (loader.hasFailed())
                {
                    return null;
                }

                // A max age of zero or less disables the age check
                if (maxAge > 0)
                {
                    // A negative age means the timestamp lies in the future, and it is treated as
                    // stale. Example: maxAge 86400000 and a timestamp 90000000 ms before now give
                    // age 90000000, which is STALE.
                    long age = now - loader.lastModified;

                    if (age < 0 || age > maxAge)
                    {
                        updateStatus(PlaylistStatus.STALE);

                        return null;
                    }
                }

                loadedPlaylist = loader.build(this);

                updateStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
            catch (FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * The field is set first, so broadcasts from this instance carry the new status. commit()
     * writes synchronously, so getStatus sees the value once this returns.
     */
    private void updateStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(STATUS_PREF, playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so callers must call updateStatus before broadcasting.
        broadcast.putExtra(STATUS_EXTRA, status.name());

        if (filename != null)
        {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (id != null)
        {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, id);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio617417_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the staleness check, so a saved playlist of any age is
        // accepted.
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }
}
