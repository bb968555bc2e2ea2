/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView and mirrors the
 * bound playback service in a control bar with a seek bar, times, title, play/pause, shuffle and
 * repeat. Each row can be played, downloaded, shared, inspected, or set as ringtone, notification
 * or alarm sound. The playlist is either built straight from resource arrays or obtained from a
 * playlist manager service, which loads, expands and saves a JSON file and replies by local
 * broadcast. onStart binds the playback and cache services and registers four receivers, and
 * onStop undoes all of it, so service-dependent code checks for null. When the activity and the
 * service describe the same list they share one instance, and an AsyncTask brings each row's cache
 * record in line with the files on disk.
 */
package com.selvario.kou.faouzia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for the control buttons, and it is the item-click and
 * context-menu listener that PlaylistAdapter calls back.
 */
public class Audio617418 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /** Receive broadcasts from AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every action is dropped while the service holds a different playlist, so playback of
         * another list never changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist() == false)
                return;

            // The state extra holds the name of an AudioService.PlayerState constant, which
            // valueOf turns back into the enum for the switch below.
            if ("com.selvario.kou.faouzia.broadcast.STATE_CHANGED".equals(action)) {
                String stateState = intent.getStringExtra(
                    "com.selvario.kou.faouzia.extra.STATE");

                intent.getIntExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state =
                    AudioService.PlayerState.valueOf(stateState);

                switch (state) {
                    // Preparing shows the service's title and the pause button at once and resets
                    // the time and bar to the start for the new track.
                    case Preparing:
                        if (playbackService != null)
                            setTrackTitle(playbackService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears the seekBar field, so it may need looking up again before
                        // its progress is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked, except when it already shows the no-track
                        // text, which is left in place.
                        if (statusText != null && statusText.equals(getString(
                                R.string.no_track)) == false)
                            setTrackTitle("");
                        break;

                    // Playing re-reads position, duration and title from the service, and
                    // refreshPlayerUi starts the one-second progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused the current time blinks. Every other state stops the blinker
                    // and leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so their play indicators match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, which moves the bar back to the
                // start.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.selvario.kou.faouzia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String nowPlaying = intent.getStringExtra(
                    "com.selvario.kou.faouzia.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is still
                // replaced by an empty one when the service is stopped and the title isn't already
                // the no-track text, the same rule the Stopped case applies.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (playbackService != null &&
                        playbackService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && statusText.equals(getString(
                        R.string.no_track)) == false) {
                    // Playback is stopped: clear the shown text
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.selvario.kou.faouzia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selvario.kou.faouzia.broadcast.ERROR".equals(action)) {
                // A service error message takes the place of the track title. Without a message
                // the title is kept.
                String errorMsg = intent.getStringExtra(
                    "com.selvario.kou.faouzia.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
                "com.selvario.kou.faouzia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Process playlist-related broadcasts from PlaylistManager service */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles replies from the playlist manager service. The playlist itself is fetched from
         * the manager's static getCurrentPlaylist, not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvario.kou.faouzia.Audio617418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // This is decided before the loaded playlist replaces the field. The service is
                // handed the new list only if it has none, or if it was playing the list this
                // screen showed until now. Example: the service plays another screen's list, so
                // playingPlaylist stays false and that playback is left alone.
                boolean playingPlaylist = false;
                if (playbackService != null) {
                    Playlist svcPlaylist = playbackService.getPlaylist();
                    if (svcPlaylist == null) {
                        playingPlaylist = true;
                    } else if (svcPlaylist.isSameAs(playlist)) {
                        // Service already has correct playlist
                        playingPlaylist = true;
                    }
                }

                // The saved shuffle and repeat modes from preferences override whatever modes the
                // loaded playlist carries.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist playlistFromLoader = Audio617418_PlaylistManager.
                    getCurrentPlaylist();

                // When the manager returns no playlist, the current list and the UI stay as they
                // are.
                if (playlistFromLoader != null) {
                    playlist = playlistFromLoader;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This runs before the adapter rebinds, so the list's current index already
                    // points at the track the service is playing.
                    applyPlaylistFromService(playlist);

                    refreshAdapter();
                    startCacheSync();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The file is saved again so that it holds the modes just applied.
                    savePlaylistFile();

                    // playingPlaylist is only set true inside the null check above, so
                    // playbackService is non-null here.
                    if (playingPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.resumePosition = 0;
                    }

                    // If the service is paused on this list, the time blinks just as it would
                    // after a Paused broadcast.
                    refreshPlayerUi();
                    if (playbackService != null && isPlayingPlaylist()) {
                        AudioService.PlayerState state =
                            playbackService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.selvario.kou.faouzia.Audio617418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // With no usable saved file, the list is built from resources and the manager is
                // asked to expand it, which is answered with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.selvario.kou.faouzia.Audio617418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Same handling as PLAYLIST_LOADED, with two differences: no save is sent, because
                // the expand request already asks the manager to save afterwards, and the player
                // UI is not redrawn.
                boolean playingPlaylist = false;
                if (playbackService != null) {
                    Playlist svcPlaylist = playbackService.getPlaylist();
                    if (svcPlaylist == null) {
                        playingPlaylist = true;
                    } else if (svcPlaylist.isSameAs(playlist)) {
                        // Service already has correct playlist
                        playingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist playlistFromLoader = Audio617418_PlaylistManager.
                    getCurrentPlaylist();

                if (playlistFromLoader != null) {
                    playlist = playlistFromLoader;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistFromService(playlist);

                    refreshAdapter();
                    startCacheSync();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playingPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.resumePosition = 0;
                    }
                }

                // The refresh spinner stops whether or not a playlist came back.
                stopRefreshSpin();
            } else if ("com.selvario.kou.faouzia.Audio617418.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("com.selvario.kou.faouzia.Audio617418.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra key uses the generic PlaylistManager prefix, not the
                // activity-specific one used by the actions.
                String statusString = intent.getStringExtra(
                    "com.selvario.kou.faouzia.PlaylistManager" +
                    ".extra.STATUS");

                // Without a status there is nothing to act on. PlaylistStatus.valueOf throws
                // NullPointerException for a null name.
                if (statusString == null)
                    return;

                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                // Only a failed expansion changes the UI, by stopping the spinner that
                // expandPlaylist started. Load and save failures leave the screen as it is.
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshSpin();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files
     * present and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * startCacheSync sets this before execute. The task reads and writes this activity's
         * playlist, cache service, playback service and adapter through it.
         */
        Audio617418 activity;       // Owner class

        /**
         * Walks every playlist row and returns whether any cache record changed, so onPostExecute
         * redraws only when needed. With a playback service it also marks the service's current
         * track as PLAYING, STREAMING or PAUSED and stops stale playing marks. Without one it only
         * reconciles download records.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean anyItemUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made during a run applies from
                // the next sync.
                boolean saveCacheMode = CacheSettings.isCachingEnabled();
                boolean autoDownloadMode = CacheSettings.isAutoDownloadEnabled();

                if (activity.playbackService != null) {
                    boolean isPlayingPlaylist = activity.playlist.
                        isSameAs(activity.playbackService.getPlaylist());

                    // currentItem stays the empty item unless the service plays this list.
                    // isCurrentTrack is only acted on together with isPlayingPlaylist.
                    AudioItem currentItem = AudioItem.empty();

                    if (isPlayingPlaylist) {
                        currentItem = activity.playbackService.getCurrentItem();
                    }

                    int size = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < size; ++trackIndex) {
                        // A cancel(true) from startCacheSync or onStop is honoured between rows,
                        // so a replaced run stops partway.
                        if (isCancelled())      // task was stopped
                            break;

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentItem);

                        // Only items that were added to the cache
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.
                                getItem(url);

                            // A record flagged downloaded keeps the flag only while caching is on
                            // and its file exists. Example: with caching off,
                            // downloadedItemFileExists stays false and the flag is cleared even
                            // though the file is present.
                            if (cacheItem.downloaded) {
                                boolean downloadedItemFileExists = false;

                                if (saveCacheMode) {
                                    // A missing or empty file name counts as no file.
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File checkFile = new File(activity.
                                            cacheService.getFilePath(
                                                cacheItem.fileName));
                                        if (checkFile.exists()) {
                                            downloadedItemFileExists = true;
                                        }
                                    }
                                }

                                if (downloadedItemFileExists == false)
                                {
                                    activity.cacheService.setItemDownloaded(
                                            url, false);
                                    anyItemUpdated = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                            // Items that have begun downloading have status
                            // DOWNLOADED if file exists, NONE otherwise.

                                boolean downloadedItemFileExists = false;

                                if (saveCacheMode) {
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File checkFile = new File(activity.
                                            cacheService.getFilePath(
                                                cacheItem.fileName));
                                        if (checkFile.exists()) {
                                            downloadedItemFileExists = true;
                                        }
                                    }
                                }

                                // The record changes either way. A present file promotes it to
                                // downloaded, and a missing one drops its state back to NONE.
                                if (downloadedItemFileExists) {
                                    activity.cacheService.setItemDownloaded(
                                        url, true);
                                } else {
                                    activity.cacheService.setItemStatus(
                                        url, CacheItem.CacheState.NONE);
                                }

                                anyItemUpdated = true;
                            }

                            // Apply cache settings
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, queued rows start downloading, except live
                            // streams and rows that are not cacheable. This doesn't set
                            // anyItemUpdated, so it alone doesn't redraw the list.
                            if (autoDownloadMode &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() &&
                                        item.source.isLiveStream() == false) {
                                    activity.cacheService.downloadFile(
                                        item.uri);
                                }
                            } else if ((cacheState ==
                                    CacheItem.CacheState.PLAYING ||
                                    cacheState ==
                                    CacheItem.CacheState.STREAMING) &&
                                    (isPlayingPlaylist == false ||
                                    isCurrentTrack == false)) {
                                // A PLAYING or STREAMING mark left on a row that isn't the
                                // service's current track of this list becomes STOPPED.
                                activity.cacheService.setItemStatus(
                                    url, CacheItem.CacheState.STOPPED);
                                anyItemUpdated = true;
                            }
                        }

                        // If playing current track, cache status should
                        // show PLAYING / STREAMING / PAUSED as playback
                        // state changes.

                        if (isPlayingPlaylist && isCurrentTrack) {
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A service that is neither
                            // leaves the mark as it is.
                            boolean isPlaying = activity.playbackService.
                                isPlaying();

                            if (isPlaying) {
                                if (activity.playbackService.isStreaming()) {
                                    activity.cacheService.setItemStatus(
                                        url, CacheItem.CacheState.STREAMING
                                    );
                                } else {
                                    activity.cacheService.setItemStatus(
                                        url, CacheItem.CacheState.PLAYING);
                                }

                                anyItemUpdated = true;
                            } else {
                                boolean isPaused = activity.playbackService.
                                    isPaused();

                                if (isPaused) {
                                    activity.cacheService.setItemStatus(
                                        url, CacheItem.CacheState.PAUSED);
                                    anyItemUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service no row can be current, so only the download
                    // records are reconciled.
                    int size = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < size; ++trackIndex) {
                        if (isCancelled())      // task was stopped
                            break;

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null)
                            continue;

                        String url = item.uri;

                        // Skip items that have never been added to the cache
                        if (activity.cacheService.hasItem(url) == false) {
                            continue;
                        } else {
                            CacheItem cacheItem = activity.cacheService.
                            getItem(url);

                            // These are the same download checks as above, but a row whose file is
                            // present is skipped entirely. Queued rows are not started and playing
                            // marks are not reset on this path.
                            if (cacheItem.downloaded) {
                                boolean downloadedItemFileExists = false;

                                if (saveCacheMode) {
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File checkFile = new File(activity.
                                            cacheService.getFilePath(
                                                cacheItem.fileName));
                                        if (checkFile.exists()) {
                                            downloadedItemFileExists = true;
                                            continue;   // item is fully cached
                                        }
                                    }
                                }

                                if (downloadedItemFileExists == false)
                                {
                                    activity.cacheService.setItemDownloaded(
                                            url, false);
                                    anyItemUpdated = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                            // Items that have begun downloading have status
                            // DOWNLOADED if file exists, NONE otherwise.

                                boolean downloadedItemFileExists = false;

                                if (saveCacheMode) {
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File checkFile = new File(activity.
                                            cacheService.getFilePath(
                                                cacheItem.fileName));
                                        if (checkFile.exists()) {
                                            downloadedItemFileExists = true;
                                        }
                                    }
                                }

                                if (downloadedItemFileExists) {
                                    activity.cacheService.setItemDownloaded(
                                        url, true);
                                } else {
                                    activity.cacheService.setItemStatus(
                                        url, CacheItem.CacheState.NONE);
                                }

                                anyItemUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The flag is boxed because the task uses raw AsyncTask types, and onPostExecute
            // unboxes it.
            return new Boolean(anyItemUpdated);
        }

        /*
         * Update the GUI after processing.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean anyItemUpdated = (Boolean)result;

            // The list is redrawn only when a run completed without being cancelled and changed at
            // least one record.
            if (isCancelled() == false && anyItemUpdated &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.
                    getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the colour hasn't been read yet. onCreate fills it from AppInfo, and it is passed
     * along when the app name is looked up for share text.
     */
    int accentColor = -1;
    /**
     * Background colour for the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /** Requested sound type pending permission. */
    private int pendingType = -1;

    /** Playlist index to set as ringtone/alarm pending permission. */
    private int pendingIndex = -1;


    /**
     * The last text written to the title view. It is saved across recreation and compared with the
     * no-track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * These views are looked up on first use. onStop clears seekBar and trackTitleView so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list this screen shows. onServiceConnected can replace it with the instance the playback
     * service holds, so changes to one then reach the other.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
    /** Receiver for broadcasts coming from the playback service */
    private AudioServiceReceiver playbackReceiver;
    /** Receiver for broadcasts coming from the set ringtone service */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver for broadcasts coming from the playlist manager service */
    private PlaylistManagerReceiver playlistReceiver;
    /** Receiver for broadcasts coming from the cache service */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;

    /** Track Info dialog state */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved across recreation and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The row whose info is being fetched. A non-null value restored in onCreate also counts as
     * info pending.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The progress dialog's cancel listener or onDestroy cancels it.
     */
    InfoTask pendingInfoTask;
    /**
     * onPrepareDialog compares live-stream URLs against this. A stream whose URL equals it is
     * shown with empty metadata instead of being fetched.
     */
    volatile String lastBadUrl;
    /**
     * True while the info dialog is meant to show. Its OK button or cancelling clears it.
     */
    boolean trackInfoShowing;
    /**
     * These texts fill the info dialog. They are kept in fields and saved, so the dialog can be
     * refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Caching service for remote audio files */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService, so it is already true before the connection arrives.
     */
    private boolean cacheBound;
    private ServiceRequest serviceRequest;
    /**
     * Set when the activity is retained across a configuration change. onPause resets it.
     */
    private boolean configChanging;
    /**
     * At most one sync runs at a time. startCacheSync cancels the previous one.
     */
    private CacheSyncTask cacheTask;
    /**
     * The refresh menu item. It is null when the menu has no such item or hasn't been built yet.
     */
    private MenuItem refreshItem;
    /**
     * A spin requested before the menu existed. onCreateOptionsMenu applies it once the item is
     * found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the menu keeps the refresh item. It is only set for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Reread from preferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /** Service that handles media playback */
    private AudioService playbackService;

    /**
     * serviceBinding keeps onStart from binding twice while a connection is pending. onStop
     * unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Whether the track arrays need expanding by the playlist manager. It decides how onCreate
     * gets the list, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate each context-menu action, both when the menu is built and when an entry is
     * chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * It is played once the service and the playlist both exist and then reset.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /** Service reference monitor */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Fills the service field, redraws the player and reconciles the two playlist instances
        // before running any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder localBinder = (ServiceBinder) binder;
            playbackService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (playbackService != null && isPlayingPlaylist()) {
                AudioService.PlayerState state = playbackService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // If the service has no list, it gets this one. If it has the same list, the activity
            // adopts the service's instance so both share one object, and the adapter rebinds to
            // it. A different list keeps playing untouched.
            if (playlist != null && playbackService != null) {
                Playlist svcPlaylist = playbackService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Service has no playlist yet: pass ours
                    playbackService.setPlaylist(playlist);
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    // Use the service's playlist instance
                    playlist = svcPlaylist;
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.
                        getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                // An explicit track index wins over the play-first flag. Both are cleared so
                // playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the saved preferences, not the service's modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the flag drops here. playbackService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** Cache service reference monitor */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once bound, the service is switched to the shared cache file and the activity's own file
        // is handed to mergeAndDelete. A sync then runs, since the cache records can now be read.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder localBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio617418_cache.dat");
            startCacheSync();
        }

        // serviceRequest is cleared together with the bound flag.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceRequest = null;
        }
    };

    /** Blinks the current time while paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible. stopBlinking leaves
        // it visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                    View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so work posted to it runs on
     * the main thread.
     */
    private final Handler handler = new Handler();

    /** Update seek bar and current position marker while playing */
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself on the seek bar every 1000 ms while the service plays and stops
        // rescheduling once it doesn't. A position of -1 is passed to the bar unchanged but shown
        // as 0:00.
        @Override
        public void run() {
            if (playbackService != null) {
                if (seekBar != null) {
                    int position = playbackService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Rotation of the default display when the activity was created */
    private int lastRotation = -1;


    @Override
    public void onItemClick(int itemIndex) {
        // A negative index is ignored.
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                        soundType);
        }

        return getString(nameId);
    }

    /**
     * Stores the request and explains why the permission is needed. On OK it opens the system
     * WRITE_SETTINGS screen with request code 50, and onActivityResult continues from pendingType
     * and pendingIndex. Cancel, Back or any other button drops the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionRationale(message, new DialogInterface.
                OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Open the system screen for granting WRITE_SETTINGS
                    Intent permissionIntent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // A package: URI opens the screen directly at this app's entry.
                    permissionIntent.setData(Uri.parse(
                        "package:com.selvario.kou.faouzia"));
                    startActivityForResult(permissionIntent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Before that the permission is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * This is the second gate after WRITE_SETTINGS: storage write permission. Types 1, 2 and 3
     * mean ringtone, notification and alarm and also serve as permission request codes. Example:
     * type 2 without permission and no rationale calls requestPermissions with code 2, and a grant
     * then runs setAsSound(pendingIndex, TYPE_NOTIFICATION).
     */
    private void setAsWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        String permString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permString) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale comes first when the system asks for it, and the request is made only
            // if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permString)) {
                showPermissionRationale(getString(R.string.
                    file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                        int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(
                                    Audio617418.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            return;
        }

        // Permission previously granted
        switch (type) {
        case 1:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        // Pending values are cleared only on this granted path. The request paths keep them until
        // the result arrives.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, index valid, not a live stream, telephony present
     * for ringtones. The first failure shows a toast. Otherwise SetRingtoneService is started with
     * the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int typeFlags) {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED passes, so storage mounted read-only is rejected too.
        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            Toast.makeText(this, getString(R.string.
                    unable_to_set_no_external_storage,
                    getSoundTypeName(typeFlags)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            // An out-of-range index leaves item null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(itemIndex))
                item = playlist.getItem(itemIndex);

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.
                        unable_to_set_live_stream, getSoundTypeName(typeFlags)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones need isNonGsmPhone to report telephony. Notification and alarm sounds
                // skip this check.
                if (isNonGsmPhone() == false &&
                        typeFlags == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.
                        unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                        show();
                    return;
                }

                // The service does the work. Its result arrives as the RINGTONE_SET or ERROR
                // broadcast registered for in onStart.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_TYPE",
                    typeFlags);
                startService(intent);

                return;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Receives the fetched metadata for item1. The pending fields are cleared first, so the
     * progress dialog's cancel listener finds no task. The dialog swap is posted to the handler
     * and runs on the main thread.
     */
    void showTrackInfo(final AudioItem item1, final TrackMetadata metadata) {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);

                    // Dialog box items are populated in onPrepareDialog()
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        // Show plain title
                        trackInfoTitle = item1.title;
                        trackInfoShoutcast = "";
                    } else {
                        /* If a description is available, display it on a new
                         * line after the title.
                         */
                        String newline = System.getProperty("line.separator");
                        // The song title from the metadata goes two line breaks below the item
                        // title. Example: item "Radio" with song "Tune" shows "Radio", a blank
                        // line, then "Tune". An empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item1.title + newline + newline +
                                metadata.getSongTitle();
                        else
                            trackInfoTitle = item1.title;

                        // A non-zero streamStatus reads as online. The stream block has five
                        // lines: state, current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        int obStrId = metadata.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(obStrId) +
                            newline + getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) +
                            newline + getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                            newline + getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                            newline + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                    }

                    // On this path artist, album and year are always empty, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item1.description;
                    trackInfoScrollY = 0;    // scroll to top when shown
                    trackInfoShowing = true;
                    // showDialog(2) triggers onPrepareDialog, which fills the views from the
                    // fields set above.
                    showDialog(2);

                    differsFromLastBadUrl(item1.uri);
                }
            });
        }
    }

    /** The track-info request has ended: no task to cancel any more. */
    void clearTrackInfoTask() {
        pendingInfoTask = null;
    }

    /** A new track-info dialog opens at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** No track is waiting for its info any more. */
    void clearTrackInfoItem() {
        pendingItem = null;
    }

    /**
     * Matches the current index of the given playlist to the track the
     * service is playing, then hands the playlist to the service.
     */
    private void applyPlaylistFromService(Playlist given) {
        if (playbackService == null || given == null)
            return;

        Playlist svcPlaylist = playbackService.getPlaylist();
        // Without a service playlist, the given list is handed over as it is.
        if (svcPlaylist != null) {
            Playlist.prepare();
            // If the service list equals this screen's list, its index is trusted and only the
            // state is copied. A list that is neither equal nor the same playlist returns early,
            // so the service keeps what it plays.
            if (svcPlaylist.isEqualTo(playlist) == false) {
                if (svcPlaylist.isSameAs(given) == false)
                    return;

                // The service list's index is reused while it still points at the service's
                // current track. Otherwise the track is searched in the given list, first as an
                // item and then by URI. Example: index 3 no longer holds the playing track, which
                // sits at 5 in the given list, so 5 becomes current.
                int index = svcPlaylist.getCurrentIndex();
                if (index == -1 || AudioItem.areSameTrack(
                        svcPlaylist.getItem(index),
                        playbackService.getCurrentItem()) == false) {
                    AudioItem item = playbackService.getCurrentItem();
                    if (item != null) {
                        // Locate index by matching item, then by URL only
                        index = given.indexOf(item);
                        if (index == -1)
                            index = given.indexOfUri(item.uri);
                    } else {
                        index = -1;
                    }
                }

                // An index of -1 or out of range leaves the given list's current index unchanged.
                if (given.isValidIndex(index))
                    given.setCurrentIndex(index);
            }

            // The service state is copied onto the list, and savePlaylistState later stores it.
            given.playerState = playbackService.getState();
        }

        // resumePosition is zeroed each time a playlist is handed over, here and at every other
        // setPlaylist call in this class.
        playbackService.setPlaylist(given);
        playbackService.resumePosition = 0;
    }

    /**
     * Applies the mode to the local list and the service's list, updates the icon, stores the name
     * under PLAYLIST_MODE, and shows the toast text if one is given. A null or empty text shows
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String showToast) {
        // Update local playlist instance
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update service playlist instance
        Playlist svcPlaylist = null;
        if (playbackService != null)
            svcPlaylist = playbackService.getPlaylist();
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;

            // When both fields hold one instance, the local shuffle has already reordered it. The
            // service list is shuffled only when hasSameOrder reports a difference or there is no
            // local list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                        svcPlaylist.hasSameOrder(playlist) == false) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before
                // getSavedShuffleMode is next called.
                prefEditor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0)
            showToast(showToast);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String showToast) {
        // The service is updated before the local list. The mode is stored under REPEAT_MODE,
        // which getSavedRepeatMode reads back.
        if (playbackService != null)
            playbackService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0)
            showToast(showToast);
    }

    /**
     * Binds the playlist to the list view and starts any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter. Later calls reuse it and only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            // Bind tracks to list view
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                Audio617418.this, playlist, R.layout.audio_list_row_audio617418));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.
                getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the first fully visible row that savePlaylistState stored under
        // listIndex, or 0 if nothing was stored.
        SharedPreferences recyclerPrefs = getPreferences(MODE_PRIVATE);
        if (recyclerPrefs != null) {
            int index = recyclerPrefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play waits until both the playlist and the service exist. Otherwise the request
        // stays for onServiceConnected.
        if (playlist != null && playbackService != null) {
            if (autoPlayTrack >= 0) {    // explicit track from Intent
                boolean isPlayingSamePlaylist = playlist.isSameAs(playbackService.
                    getPlaylist());
                // Auto-play only starts while the service is stopped, or paused on another
                // playlist, so a paused track of this same list is not restarted.
                if (playbackService.isStopped() ||
                        (playbackService.isPaused() &&
                        isPlayingSamePlaylist == false)) {
                    playTrack(autoPlayTrack);
                }

                // The explicit track is used up even when the running playback was left alone.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingSamePlaylist = playlist.isSameAs(playbackService.
                    getPlaylist());
                if (playbackService.isStopped() ||
                        (playbackService.isPaused() &&
                        isPlayingSamePlaylist == false)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Brings the rows' cache state in line with the cached files; a sync still running is
     * replaced.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the old run's thread, and the old task also stops at its next
        // isCancelled check.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

  /*       A N D R O I D  -  B U I L T - I N  -  M E T H O D S        */


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the control bar and the list, restores dialog and title state, then chooses how
        // the playlist arrives. Expandable arrays are loaded or expanded by the manager service.
        // Other arrays are built directly from resources.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio617418_activity_title);

        // The controls are inflated into the stub before play, pause and the other buttons are
        // looked up below.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View musicControlsInflated = stub.inflate();
            if (musicControlsInflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.
            indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.
            indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Build the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when its adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        // Info counts as pending when the dialog was showing or a fetch was under way. Either case
        // makes the load request use an age limit of 0 instead of one day.
        boolean infoPending;
        if (savedInstanceState != null) {
            infoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = infoPending;
            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable(
                "GettingTrackInfo");
            if (pendingItem != null)
                infoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title shown before recreation returns at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            infoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent, which means nothing to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, nothing new is requested. Its
        // broadcast delivers the list, and a running expansion shows the spinner.
        if (Audio617418_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio617418_track_types,
                R.array.Audio617418_track_files);

            if (playlistExpandable) {
                // Show the "refresh" menu item and load the playlist
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. 0 is passed while track info is
                // pending.
                loadPlaylist(trackInfoShowing == false && infoPending == false ?
                    86400000L : 0L);
            } else {
                // Non-expandable arrays are built at once from the four resource arrays with the
                // saved modes. The id is the class name, the same id expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio617418/playlist_1062943_841869_617418";
                Playlist.PlaylistExpander withTracks = expander.withResources(this,
                        R.array.Audio617418_track_files,
                        R.array.Audio617418_track_titles,
                        R.array.Audio617418_track_descriptions,
                        R.array.Audio617418_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getSavedShuffleMode();
                withTracks.repeatMode = getSavedRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();

                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept. On a fresh start they are recomputed from
            // the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio617418_track_types,
                R.array.Audio617418_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio617418_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)
            getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            lastRotation = d.getRotation();

        // -1 asks applyThemeColors to take the colour from the toolbar theme's text colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is pinned to the action bar when visible and removed otherwise. Refresh stays only
     * when refreshNeeded is set, and a spin requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpin();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio entries matching the saved modes are checked. Repeat
        // falls back to the off entry for any mode other than ONE_TRACK or ALL_TRACKS.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem item1 = shuffleMenu.findItem(
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item1 != null)
                    item1.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                MenuItem item1 = null;
                int itemId = R.id.repeat_mode_off;    // default mode
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item1 = repeatMenu.findItem(itemId);
                if (item1 != null)
                    item1.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handledItem = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
            {
                // List position and state are stored before the manager rebuilds the playlist. The
                // spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
                break;

            // The repeat entries count as handled only when a playlist exists. Otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handledItem = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handledItem = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handledItem = false;
                break;

            case R.id.share:
            {
                // What the service is playing comes first: its now-playing text, plus the URI for
                // remote items. With no prepared track, the list's current row is described
                // instead. With neither, the app name fills the text.
                String itemName = "";
                if (playbackService != null && playbackService.isPrepared()) {
                    String title = playbackService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 &&
                            title.equals(getString(R.string.no_track)) ==
                            false) {
                        itemName = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = playbackService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (itemName.length() > 0)
                            itemName = itemName + " ";
                        itemName = itemName + item1.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    itemName = describeTrack(playlist.getCurrentItem());
                }

                if (itemName.length() == 0) {
                    itemName = getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemName);
                startActivity(shareIntent);
            }
                break;

            // Shuffle is applied, and the item is still passed to the superclass as unhandled.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledItem = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledItem = false;
                break;

            case R.id.stop:
            // Stop is sent as a started-service intent with the service's own stop action.
            if (playbackService != null) {
                Intent intent = new Intent(playbackService.getStopAction(),
                    null, this, playbackService.getClass());
                startService(intent);
            }
                break;

            default:
                handledItem = false;
                break;
        }

        if (handledItem)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, which onPause clears.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog state and the title so that onCreate can restore both. pendingItem
        // is saved only while a fetch runs, and its presence makes onCreate treat info as pending.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is read only from a showing dialog. Otherwise the key is omitted and
        // onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
            // Keep track of user scrolling position
            final View scrollView = trackInfoView.findViewById(
                R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type, binds both services and registers the four receivers. Each step
        // is guarded so a repeated start doesn't bind or register twice. refreshPlayerUi then
        // redraws from whatever service reference is held.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            // Start the playback service if not already started
            serviceBinding = true;
            // The start action and player type ride on the bind intent. BIND_AUTO_CREATE creates
            // the service if it isn't running.
            Intent intent = new Intent("com.selvario.kou.faouzia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns false when the service can't be bound, which leaves cacheBound false
        // so the next onStart tries again.
        if (cacheBound == false)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);

        // Subscribe to local broadcasts from the playback service
        if (playbackReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.selvario.kou.faouzia.broadcast.STATE_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) {
                broadcastManager.registerReceiver(playbackReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvario.kou.faouzia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.selvario.kou.faouzia.Audio617418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvario.kou.faouzia.Audio617418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvario.kou.faouzia.Audio617418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvario.kou.faouzia.Audio617418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvario.kou.faouzia.Audio617418.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // The cache service supplies its own filter.
            IntentFilter filter = AudioCacheService.getBroadcastFilter();

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        refreshPlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position and player state are stored on every pause.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and its references dropped before the superclass tears
        // down.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;
        playbackService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        // Dialog 2 is the info box, built around an inflated view kept in trackInfoView for
        // onPrepareDialog. Dialog 3 is an indeterminate progress dialog shown while info is
        // fetched.
        switch (dialogType) {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                            int button) {
                            // Closing by OK or by cancelling clears the flag, so a later
                            // recreation doesn't reopen the box.
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
            }

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.
                    OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling during a fetch stops the task and removes the dialog so it is
                        // rebuilt next time. With no task running, cancelling only closes it.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
            }
        }

        return super.onCreateDialog(dialogType);
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        // Runs each time a managed dialog is shown. For dialog 2 it fills the info views; for
        // dialog 3 it starts the fetch whose listener later leads to showTrackInfo.
        super.onPrepareDialog(dialogType, dialog);

        switch (dialogType) {
            case 2:
            {
                // The views are left untouched unless the info is meant to show.
                if (trackInfoShowing == false || trackInfoView == null)
                    return;

                TextView trackTitle = (TextView)trackInfoView.findViewById(
                        R.id.title_text);
                if (trackTitle != null) {
                    String text = trackInfoTitle;
                    // A missing or empty title shows the no-title string.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.track_has_no_title);
                    trackTitle.setText(text);
                }

                final View artistRule = trackInfoView.findViewById(
                    R.id.artist_heading);
                final View artistBar = trackInfoView.findViewById(
                    R.id.artist_line);
                final TextView artistView = (TextView)trackInfoView.
                    findViewById(R.id.artist_text);
                // Each optional section has a heading, a rule and a text view. All three are
                // hidden when the value is null or empty and shown with the text otherwise. Album,
                // year, stream status and description follow the same pattern.
                if (trackInfoArtist == null ||
                        trackInfoArtist.length() == 0) {
                    if (artistRule != null)
                        artistRule.setVisibility(View.GONE);
                    if (artistBar != null)
                        artistBar.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                } else {
                    if (artistRule != null)
                        artistRule.setVisibility(View.VISIBLE);
                    if (artistBar != null)
                        artistBar.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                final View albumRule = trackInfoView.findViewById(
                        R.id.album_heading);
                final View albumBar = trackInfoView.findViewById(
                        R.id.album_line);
                final TextView albumView = (TextView)trackInfoView.
                        findViewById(R.id.album_text);
                if (trackInfoAlbum == null ||
                        trackInfoAlbum.length() == 0) {
                    if (albumRule != null)
                        albumRule.setVisibility(View.GONE);
                    if (albumBar != null)
                        albumBar.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                } else {
                    if (albumRule != null)
                        albumRule.setVisibility(View.VISIBLE);
                    if (albumBar != null)
                        albumBar.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                final View yearRule = trackInfoView.findViewById(
                        R.id.year_heading);
                final View yearBar = trackInfoView.findViewById(
                        R.id.year_line);
                final TextView yearView = (TextView)trackInfoView.
                        findViewById(R.id.year_text);
                if (trackInfoYear == null ||
                        trackInfoYear.length() == 0) {
                    if (yearRule != null)
                        yearRule.setVisibility(View.GONE);
                    if (yearBar != null)
                        yearBar.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                } else {
                    if (yearRule != null)
                        yearRule.setVisibility(View.VISIBLE);
                    if (yearBar != null)
                        yearBar.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                final View shoutCastRule = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
                final View shoutCastBar = trackInfoView.findViewById(
                    R.id.shoutcast_line);
                final TextView shoutCastView = (TextView)trackInfoView.
                    findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null ||
                        trackInfoShoutcast.length() == 0) {
                    if (shoutCastRule != null)
                        shoutCastRule.setVisibility(View.GONE);
                    if (shoutCastBar != null)
                        shoutCastBar.setVisibility(View.GONE);
                    if (shoutCastView != null)
                        shoutCastView.setVisibility(View.GONE);
                } else {
                    if (shoutCastRule != null)
                        shoutCastRule.setVisibility(View.VISIBLE);
                    if (shoutCastBar != null)
                        shoutCastBar.setVisibility(View.VISIBLE);
                    if (shoutCastView != null) {
                        shoutCastView.setText(trackInfoShoutcast);
                        shoutCastView.setVisibility(View.VISIBLE);
                    }
                }


                final View descriptionRule = trackInfoView.findViewById(
                        R.id.description_heading);
                final View descriptionBar = trackInfoView.findViewById(
                        R.id.description_line);
                final TextView descriptionView = (TextView)trackInfoView.
                        findViewById(R.id.description_text);
                if (trackInfoDescription == null ||
                        trackInfoDescription.length() == 0) {
                    if (descriptionRule != null)
                        descriptionRule.setVisibility(View.GONE);
                    if (descriptionBar != null)
                        descriptionBar.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                } else {
                    if (descriptionRule != null)
                        descriptionRule.setVisibility(View.VISIBLE);
                    if (descriptionBar != null)
                        descriptionBar.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved offset is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
                break;

            case 3:
            {
                // The context menu's track-info entry sets pendingItem before showDialog(3).
                final AudioItem item1 = pendingItem;
                // No item to fetch. The removal and its message are posted so they run after this
                // prepare call returns.
                if (item1 == null) {
                    if (handler != null)
                        handler.post(new Audio617418NoTrackInfoRunnable(this));
                    return;
                }

                // For a live stream whose URL equals lastBadUrl, the info is shown at once with
                // empty metadata instead of fetched. A null URL takes the same path, because
                // differsFromLastBadUrl returns false for null.
                if (item1.source.isLiveStream()) {
                    if (differsFromLastBadUrl(item1.uri) == false) {
                        showTrackInfo(item1, TrackMetadata.empty());
                        return;
                    }

                    pendingItem = item1;

                    // Downloader fetches the stream URL. Its listener is given this activity and
                    // the item.
                    Downloader task = new Downloader(new Audio617418StreamInfoListener(this, item1));
                    pendingInfoTask = task;
                    task.execute(new String[]{item1.uri});
                } else {  // file (asset) or remote
                    pendingItem = item1;

                    TrackInfoListener listener = new Audio617418TrackInfoListener(this, item1);

                    // Assets are read through a file descriptor. Any other URI goes to
                    // MetadataTask.
                    if (item1.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingInfoTask = task;

                        try {
                            String assetName = item1.uri;
                            // Asset folder is needed to get the path
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to asset names. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                            // opens "a.mp3".
                            if (folder != null && "".equals(folder) == false)
                                assetName = folder + "/" + assetName;
                            AssetFileDescriptor fd = getAssets().
                                openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // If the asset can't be opened, the pending state is cleared and a
                            // failure runnable is posted to the main thread.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Audio617418OpenFailedRunnable(this, item1));
                        }
                    } else {
                        MetadataTask task = new MetadataTask(listener);
                        pendingInfoTask = task;
                        task.execute(new String[]{item1.uri});
                    }
                }
            }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        // When an expandable list comes back to the foreground: status EXPANDED expands again,
        // status SAVED reloads a file up to one day old, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio617418_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L); // reload playlist
        }
    }

    @Override
    protected void onStop() {
        // Undoes onStart. It saves the playlist unless the manager is already saving or expanding,
        // cancels the cache sync, unbinds both services and unregisters all receivers.
        super.onStop();

        if (playlistExpandable) {
            if (Audio617418_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindService was already called in either state. Both flags reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index and the group id the action, as built in
        // onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        // Groups 1 to 3 need WRITE_SETTINGS first. With it granted, setAsWithPermission checks
        // storage permission. Otherwise the settings screen is requested with the same type and
        // index.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings())
                    setAsWithPermission(1, itemIndex);
                else
                    requestWriteSettings(1, itemIndex);
            }
            break;

        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings())
                    setAsWithPermission(2, itemIndex);
                else
                    requestWriteSettings(2, itemIndex);
            }
            break;

        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings())
                    setAsWithPermission(3, itemIndex);
                else
                    requestWriteSettings(3, itemIndex);
            }
            break;

        case 4:
            // Share describes the chosen row with describeTrack. A missing row or playlist shows
            // an error toast instead.
            if (shareMenuEnabled) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemIndex);
                    if (item1 != null) {
                        String itemName = describeTrack(item1);
                        if (itemName.length() == 0) {
                            itemName = getString(R.string.listening_to,
                                AppInfo.getAppName(this, accentColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, itemName);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            break;

        // The row is stored and the progress dialog is shown, and onPrepareDialog starts the
        // fetch.
        case 6: // Track info
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(itemIndex);
                if (item1 != null) {
                    item1.source.isLiveStream();
                    pendingItem = item1;
                    showDialog(3);
                }
            }
            break;

        // Builds a PLAY intent for the row, wraps it and a playlist-manager load intent in
        // immutable PendingIntents, and hands the play intent to the cache download. Each
        // PendingIntent gets a fresh request code, since two that differ only in extras would be
        // treated as the same one.
        case 11:    // Download and stream
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(itemIndex);
                if (item1 != null && item1.isCacheable() &&
                        item1.source.isLiveStream() == false) {
                    int pendingRequest = PendingIdGenerator.next();

                    String title = item1.title;

                    Intent playIntent = new Intent(
                        "com.selvario.kou.faouzia.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);

                    if (playlist != null) {
                        playIntent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_ID",
                           playlist.id);
                    }

                    playIntent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio617418_PlaylistManager.getActionPrefix());

                    if (title != null && title.isEmpty() == false)
                        playIntent.putExtra("com.selvario.kou.faouzia.extra.TITLE", title);

                    Intent loadIntent = Audio617418_PlaylistManager.
                        createLoadIntent(this, "Audio617418_playlist.json");

                    // The load intent names Audio617418_playlist.json, the same file loadPlaylist
                    // reads.
                    playIntent.putExtra(
                        "com.selvario.kou.faouzia.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                        this, PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                    PendingIntent pendingIntent = PendingIntent.getService(this,
                            pendingRequest, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (pendingIntent != null) {
                        // While the cache service isn't bound, the same request goes out as a
                        // started-service DOWNLOAD intent with autoplay true.
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, true, pendingIntent);
                        } else {
                            Intent i = new Intent(
                                "com.example.player.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            i.putExtra("com.example.player.extra.FROM_URI", item1.uri);
                            i.putExtra("com.example.player.extra.AUTOPLAY", true);
                            i.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
                                pendingIntent);

                            startService(i);
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        // Without a PendingIntent an error toast shows, and the item still counts
                        // as handled.
                        return true;
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;    // processed

        // Same eligibility as group 11, but without a play intent and with autoplay false.
        case 12:    // Download file
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(itemIndex);
                if (item1 != null && item1.isCacheable() &&
                        item1.source.isLiveStream() == false) {
                    if (cacheService != null) {
                        cacheService.downloadFile(item1.uri);
                    } else {
                        Intent i = new Intent(
                            "com.example.player.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        i.putExtra("com.example.player.extra.FROM_URI", item1.uri);
                        i.putExtra("com.example.player.extra.AUTOPLAY", false);

                        startService(i);
                    }
                }
            }
            return true;    // processed

        case 13:    // Cancel download
            // Cancelling needs the bound cache service. Otherwise nothing is sent.
            if (playlist != null && cacheService != null) {
                AudioItem item1 = playlist.getItem(itemIndex);
                if (item1 != null) {
                    cacheService.cancelDownload(item1.uri);
                }
            }
            return true;    // processed

        // Both play entries start the row directly.
        case 14:    // Download and play
        case 15:    // Play
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and Stop act only on the row that is current in the list the service plays. Other
        // rows fall through to break and still return true.
        case 16:  // Pause
            if (playbackService != null && playlist != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(playbackService.getPlaylist());
                if (isPlayingPlaylist && playlist.isCurrentIndex(itemIndex)) {
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);

                    Intent intent = new Intent(playbackService.getPauseAction(),
                            null, this, playbackService.getClass());
                    startService(intent);

                    return true;    // processed
                }
            }
            break;

        case 17:    // Stop
            if (playbackService != null && playlist != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(playbackService.getPlaylist());
                if (isPlayingPlaylist && playlist.isCurrentIndex(itemIndex)) {
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);

                    Intent intent = new Intent(playbackService.getStopAction(),
                            null, this, playbackService.getClass());
                    startService(intent);

                    return true;    // processed
                }
            }
            break;

        // Restart seeks the playing row to 0 and resets its download progress. Other rows only get
        // the progress reset, and only if the cache service is bound. It returns true from inside
        // only when an adapter exists to redraw.
        case 18:    // Reset
            if (playbackService != null && playlist != null) {
                boolean notify1 = false;
                boolean isPlayingPlaylist = playlist.isSameAs(playbackService.getPlaylist());
                if (isPlayingPlaylist && playlist.isCurrentIndex(itemIndex)) {
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                    playbackService.seekTo(0);

                    if (cacheService != null)
                        cacheService.setDownloadProgress(playlist.urlAt(
                                itemIndex), 0);

                    notify1 = true;
                } else if (cacheService != null) {
                    cacheService.setDownloadProgress(playlist.urlAt(
                            itemIndex), 0);
                    notify1 = true;
                }

                if (notify1) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;    // processed
                    }
                }
            }
            break;

        // Delete is called directly when the cache service is bound, or sent as a DELETE intent
        // otherwise.
        case 19:    // Delete from cache
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(itemIndex);
                if (item1 != null) {
                    if (cacheService != null) {
                        cacheService.deleteFromCache(item1.uri);
                    } else {
                        Intent i = new Intent(
                            "com.example.player.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        i.putExtra("com.example.player.extra.FROM_URI", item1.uri);

                        startService(i);
                    }
                }
            }
            return true;    // processed

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617418_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /*          M E T H O D S    -   A U D I O    W I D G E T              */


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour. The text colour goes on to applyThemeColors either way,
        // and there -1 again means take it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout player = (LinearLayout)findViewById(R.id.music_controls);
            if (player != null)
                player.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Request 50 is the return from the WRITE_SETTINGS screen. If the permission is now
        // granted, the stored type and index go on to the storage check; otherwise they are
        // dropped. Every result still reaches the superclass.
        if (requestCode == 50) {
            // User returns from the WRITE_SETTINGS screen
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    setAsWithPermission(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the sound types used by setAsWithPermission, and a grant sets the
        // sound for pendingIndex. Pending state is cleared for every code, granted or not.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
            break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the "listening to" text for the given track: its title with
     * artist, album and year if present, followed by the URL for streams,
     * or the URL alone when the track has no title.
     */
    private String describeTrack(AudioItem item1) {
        String text = "";

        if (item1 != null) {
            // Use the URL if the title is empty or missing
            String title = item1.title;
            // Without a title the URI alone is used. With neither, listening_to gets an empty
            // text.
            if (title != null && title.length() > 0) {
                String artist = item1.artist;
                String album = item1.album;
                String releaseDate = item1.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (releaseDate != null &&
                        releaseDate.length() > 0);

                // Artist, album and year go in parentheses, joined by commas in that order.
                // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + releaseDate;
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear)
                                title = title + ", " + releaseDate;
                        } else if (hasYear) {
                            title = title + releaseDate;
                        }
                    }
                    title = title + ")";
                }

                text = title;

                // Only items for which isRemote is true get the URI appended after the title.
                if (item1.isRemote()) {
                    // Separate title and URL with a single space
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item1.uri;
                }
            } else {
                String url = item1.uri;
                if (url != null && url.length() > 0)
                    text = item1.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Sets activeColor from the argument, or from the toolbar theme's text colour when it is -1.
     * inactiveColor is the theme's secondary colour derived from it. Play, pause, prev, next,
     * title and times get the active colour; shuffle and repeat get the inactive one until their
     * icons are updated.
     */
    private void applyThemeColors(int playerColor) {
        if (playerColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
            // If the theme attribute can't be resolved, activeColor keeps its previous value.
            if (toolbarTheme != 0) {
                playerColor = ThemeUtils.getTextColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme));
                activeColor = playerColor;
            }
        } else {
            activeColor = playerColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    private boolean differsFromLastBadUrl(String url) {
        // False for a null URL as well as for one equal to lastBadUrl.
        return (url != null && url.equals(lastBadUrl) == false);
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up on first use and kept. setTotalTimeText and setTrackTitle work the
        // same way.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view can't be found, so the title survives
        // recreation.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to load the playlist file, accepting a file
     * no older than the given age.
     */
    private void loadPlaylist(long ageLimitMillis) {
        // PlaylistManagerReceiver handles the manager's replies.
        Intent intent = new Intent("com.selvario.kou.faouzia.Audio617418.PlaylistManager.action.LOAD", null,
            Audio617418.this, Audio617418_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", "Audio617418_playlist.json");
        intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillis);

        startService(intent);
    }

    private void expandPlaylist() {
        // Publishes a playlist built with path, modes and id but no resource tracks through
        // setCurrentPlaylist. It then asks the manager to expand it from the four resource arrays
        // and save it to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an expand
        // error arrives.
        Intent intent = new Intent("com.selvario.kou.faouzia.Audio617418.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio617418_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio617418/playlist_1062943_841869_617418";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        Audio617418_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio617418_track_files);
        intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio617418_track_titles);
        intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
           R.array.Audio617418_track_descriptions);
        intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
           R.array.Audio617418_track_types);
        intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", "Audio617418"
            + "_playlist.json");
        intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        startRefreshSpin();
    }

    /**
     * Hands the current playlist to the playlist manager to be saved.
     */
    private void savePlaylistFile() {
        // The playlist reaches the manager through its static setCurrentPlaylist, which is set
        // before the intent is sent.
        Intent intent = new Intent("com.selvario.kou.faouzia.Audio617418.PlaylistManager.action.SAVE",
            null, this, Audio617418_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", "Audio617418_"
            + "playlist.json");

        Audio617418_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes the given index current and asks the playback service to play
     * the item at that index.
     */
    private void playTrack(int itemIndex) {
        // The current index is set first, and the service is handed this same instance. The item
        // is read through the adapter only to check that the row exists.
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item1 = adapter != null ?
            adapter.getItem(itemIndex) : null;

        // Without a service or a row nothing plays, although the current index has already moved.
        if (item1 != null && playbackService != null) {
            playbackService.setPlaylist(playlist);
            playbackService.resumePosition = 0;
            playbackService.setAutoResume(false);

            Intent intent = new Intent(playbackService.getPlayAction(),
                null, this, playbackService.getClass());
            intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Force title to be read from service and shown in UI
            trackTitleView = null;

            // If the service isn't bound, the play intent is also used to bind, and
            // onServiceConnected then redraws the player.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    private boolean isNonGsmPhone() {
        // True when no TelephonyManager is available or it reports any phone type other than
        // PHONE_TYPE_NONE. False only on devices without telephony.
        TelephonyManager tMgr = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr == null ||
            tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Entries use the row index as item id and the action as group id, matching
        // onContextItemSelected. Example: a row that isn't the current track of the playing list
        // gets play (group 14) but never pause, stop or restart.
        if (playlist == null || playlist.isValidIndex(itemIndex) == false)
            return;

        AudioItem item1 = playlist.getItem(itemIndex);
        if (item1 != null) {
            menu.setHeaderTitle(item1.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only where isNonGsmPhone reports telephony, the same check
        // setAsSound makes.
        if (ringtoneMenuEnabled && isNonGsmPhone())
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);

        if (item1 == null)
            return;

        // Playback and cache items, each only where its case in onContextItemSelected acts.
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(item1.uri) : CacheItem.empty();
        // QUEUED and DOWNLOADING both count as downloading. Such a row offers cancel instead of
        // the download entries.
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED ||
            cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // isCurrentTrack is true only when playbackService is non-null. Short-circuiting therefore
        // keeps the isPlaying and isStopped calls below from running without a service.
        boolean isCurrentTrack = isPlayingPlaylist() && playlist.isCurrentIndex(itemIndex);
        if (item1.isCacheable() && item1.source.isLiveStream() == false &&
                cacheItem.downloaded == false && downloading == false) {
            menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
            menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
        if (isCurrentTrack == false || playbackService.isPlaying() == false)
            menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
        if (isCurrentTrack && playbackService.isPlaying())
            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
        if (isCurrentTrack && playbackService.isStopped() == false) {
            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
            menu.add(18, itemIndex, 0, R.string.audio_context_menu_restart);
        }
        if (cacheItem.downloaded)
            menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
    }

    /**
     * Stops blinking and leaves the current time visible.
     */
    private void stopBlinking() {
        // Nothing happens until currentTimeView has been looked up, which setCurrentTimeText does.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showPermissionRationale(String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which. Dismissing with Back
        // reaches the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text) {
        // One Toast is reused, so a new message replaces the one showing instead of queueing
        // behind it.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Reuse the toast between calls
                toast = Toast.makeText(Audio617418.this, "",
                    Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Current color for active elements */
    private int activeColor = -536870913;

    /** Current color for inactive elements */
    private int inactiveColor = -536870913;

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this screen's list. Otherwise play shows, even
        // if another list is playing.
        boolean showPause = (isPlaying && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     *
     * @param shuffleMode Normal playback order or shuffled
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Sequential shows the shuffle icon tinted with the inactive colour. Shuffle keeps the
        // drawable already on the button and tints it with the active colour.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.
            indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * @param repeatMode Repeat behavior (off = stop at end of list, repeat one
     *                   track or all tracks).
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in
        // the active colour, and ALL_TRACKS the plain repeat icon in the active colour.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().
                    getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().
                    getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().
                    getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(
                        this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                repeatButton.setImageDrawable(getResources().
                    getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingPlaylist() {
        // False while the service or the playlist is missing. Most UI updates and receivers depend
        // on this test.
        return (playbackService != null && playlist != null && playlist.
            isSameAs(playbackService.getPlaylist()));
    }

    private SharedPreferences getPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE. The list position and player state go to
        // getPreferences instead.
        return getSharedPreferences(
            "com.selvario.kou.faouzia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode stored in preferences, otherwise the mode of
     * the playlist, otherwise the mode of the playback service.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
           // Enum.valueOf never returns null and throws IllegalArgumentException for an unknown
           // stored name. The fallback below is therefore reached only when getPrefs returns null,
           // and with nothing stored the mode is OFF.
           repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
               "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fall back to playlist or service state
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (playbackService != null)
                repeatMode = playbackService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Returns the shuffle mode stored in preferences, otherwise the mode of
     * the playlist, otherwise the mode of the playback service.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            // Same pattern as getSavedRepeatMode. With nothing stored the mode is SEQUENTIAL, and
            // the fallback runs only when getPrefs returns null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fall back to playlist or service state
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (playbackService != null)
                shuffleMode = playbackService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the list position, player state and current track.
     */
    private void savePlaylistState() {
        // Writes to getPreferences, which is private to this activity. A first visible row of -1,
        // meaning none fully visible, is stored as 0, so refreshAdapter scrolls to the top.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.
                findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.
                            name());
                        prefEditor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    private void startRefreshSpin() {
        // Expands the item's action view. If the menu isn't built yet, the request is kept in
        // refreshSpinning and onCreateOptionsMenu calls here again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Start once the menu item exists
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        // Also clears a deferred request, so a later menu build doesn't start spinning.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Updates the seek bar, time texts, title and play/pause buttons from
     * the state of the playback service.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up anew on each call. Without it nothing is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // With no service, or another list playing, the bar is disabled and zeroed, the title
        // shows the no-track text and the rows are redrawn.
        if (playbackService == null || isPlayingPlaylist() == false) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if (playbackService.isPrepared()) {
            // The bar's maximum is the duration, so progress, getPosition and seekTo all use the
            // same scale.
            seekBar.setMax(playbackService.getDuration());

            // The service's title replaces the shown one only when nothing or the no-track text is
            // shown, so a message set by the receiver stays.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(playbackService.getNowPlayingText());
            }

            String timeStamp = "0:00";
            int position = playbackService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                timeStamp = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(timeStamp);

            timeStamp = "0:00";
            int duration = playbackService.getDuration();
            // A duration of -1 leaves 0:00 as the total.
            if (duration != -1)
                timeStamp = TimeFormatter.format(duration);
            setTotalTimeText(timeStamp);

            if (playbackService.isPlaying()) {
                // Starts the once-a-second updater, which stops re-posting when playback ends.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on each call. A user drag seeks only while this list is playing,
        // while the time text follows the drag whenever the service exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser && playbackService != null) {
                    if (Audio617418.this.isPlayingPlaylist())
                        playbackService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(playbackService.isPlaying());
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int vid = v.getId();
        if (vid == R.id.play) {
            // Play hands this list to the service, even if it was playing another, and starts the
            // current index, or 0 without a playlist.
            if (playbackService != null) {
                playbackService.setPlaylist(playlist);
                playbackService.resumePosition = 0;

                Intent intent = new Intent(playbackService.getPlayAction(),
                    null, this, playbackService.getClass());
                intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vid == R.id.pause) {
            if (playbackService != null) {
                Intent intent = new Intent(playbackService.getPauseAction(),
                    null, this, playbackService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.stop) {
            if (playbackService != null) {
                Intent intent = new Intent(playbackService.getStopAction(),
                    null, this, playbackService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.prev) {
            // Prev and next go through the service while it plays this list. Otherwise only the
            // local current index moves and rows are redrawn, with no playback started.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(playbackService.getPreviousAction(),
                    null, this, playbackService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(playbackService.getNextAction(),
                    null, this, playbackService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Shuffle toggles from the saved mode, not from the icon, and shows a toast for the
            // new state.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                        R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                        R.string.audio_shuffle_is_off));
        } else if (vid == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }
}
