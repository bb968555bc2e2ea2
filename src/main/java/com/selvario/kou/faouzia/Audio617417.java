/*
 * Shows one playlist of audio tracks and lets the user play them through a bound AudioService,
 * download them through a bound AudioCacheService, and use a track as ringtone, notification or
 * alarm sound. onCreate either builds the playlist from resource arrays or asks
 * Audio617417_PlaylistManager to load or expand it; results come back as local broadcasts, which
 * replace the playlist field. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them in the same order. The playlist, audioService and
 * audioCacheService fields are shared by the receivers, service connections, click handlers and
 * CacheSyncTask. Shuffle and repeat modes live in shared preferences and are pushed into both the
 * playlist and the service whenever they change.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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

public class Audio617417 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * File name used for every load, save and expand request and for the load intent built for
   * download-and-play, so all of them read and write the same saved playlist.
   */
  private static final String PLAYLIST_JSON_FILENAME = "Audio617417_playlist.json";

  /**
   * Lowercased and suffixed by getEventPrefix, which yields "audio_event".
   */
  private final static String EVENT_PREFIX = "Audio";

  private static boolean enabled = true;

  /**
   * One checker is shared by every instance; isParentReachable asks it with the "material"
   * argument.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Receives the result broadcasts of SetRingtoneService; onStart registers it for the
   * RINGTONE_SET and ERROR actions and onStop unregisters it.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.selvario.kou.faouzia.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * Applies AudioService broadcasts to the seek bar, time labels, title and play/pause buttons; it
   * is registered in onStart and removed in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // The service can be playing another screen's playlist; its state, position and text would
      // then describe tracks not in this list, so every broadcast is ignored until this playlist
      // is the one being played.
      if (!isPlayingCurrentPlaylist()) {

        return;
      }

      if ("com.selvario.kou.faouzia.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.selvario.kou.faouzia.extra.STATE");
        intent.getIntExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws on a null or unknown name, so a STATE_CHANGED broadcast must carry a
        // valid STATE extra.
        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
        switch (playerState) {
          // A new track is being prepared: the bar and current time go back to 0:00 and the pause
          // button is shown before the duration is known.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          // refreshPlaybackUi reads duration and position from the service and schedules
          // progressUpdater, so the bar starts moving again.
          case Playing: {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          }
          // While paused the current-time label blinks; titleBlinker toggles that label, not the
          // title.
          case Paused: {
            updatePlayPauseButtons(false);
            startTitleBlink(Audio617417.this);
            break;
          }
          // Stopping clears the bar and any track title, but keeps the no_track placeholder if it
          // is already shown.
          case Stopped: {
            resetProgressDisplay(Audio617417.this);
            updatePlayPauseButtons(false);
            stopTitleBlink();

            // statusText holds the last text given to setTrackTitle, so comparing it with no_track
            // tells whether the placeholder is on screen.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          default:
            break;
        }

        // List rows can reflect playback state, so every state change redraws them; recyclerView
        // is set in onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position goes straight into the seek bar, whose maximum refreshPlaybackUi sets
          // from getDuration, so both are in the same unit.
          int pos = intent.getIntExtra("com.selvario.kou.faouzia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String npText = intent.getStringExtra("com.selvario.kou.faouzia.extra.NOW_PLAYING_TEXT");
        // Null or empty text shows the no_track placeholder. Non-empty text that arrives while the
        // service is stopped becomes an empty title unless the placeholder is shown, matching the
        // Stopped case above.
        if ((npText == null) || (npText.length() == 0)) {
          npText = getString(R.string.no_track);
        } else if ((audioService != null) &&
                   (audioService.getState() == AudioService.PlayerState.Stopped) &&
                   (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          npText = "";
        }
        setTrackTitle(npText);
      } else if ("com.selvario.kou.faouzia.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.selvario.kou.faouzia.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.selvario.kou.faouzia.extra.ERROR_MESSAGE");
        // An error broadcast without a message leaves the title as it is.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Receives the cache service's broadcasts on the filter given by
   * AudioCacheService.getBroadcastFilter.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the results of the load, expand and save requests sent to Audio617417_PlaylistManager.
   * LOADED and EXPANDED adopt the manager's current playlist; NOT_LOADED falls back to expanding
   * from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      boolean isPlayingPlaylist = false;
      if ("com.selvario.kou.faouzia.Audio617417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, because the test compares against the
        // old playlist; a service with no playlist counts as playing this one, so the new playlist
        // is handed to it.
        isPlayingPlaylist = ((audioService != null) &&
                             ((audioService.getPlaylist() == null) ||
                              audioService.getPlaylist().isSameAs(playlist)));

        // Modes come from preferences, not from the loaded file, so the user's latest choice
        // overrides whatever was saved with the playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio617417_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncPlaylist runs before the adapter refresh so the current index already points at
          // the service's track when the rows are drawn.
          syncPlaylist(Audio617417.this, playlist);
          refreshPlaylistAdapter();
          updateModeIndicators(Audio617417.this);
          // The loaded playlist, now carrying the preference modes, is written back; savePlaylist
          // also makes it the manager's current playlist.
          savePlaylist();

          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            // The service restarts tracks of the handed-over playlist from the beginning rather
            // than at a stored offset.
            audioService.resumePosition = 0;
          }
          refreshPlaybackUi();
          // refreshPlaybackUi does not start the blink, so a paused service needs it restarted
          // here.
          if ((audioService != null) && isPlayingCurrentPlaylist() &&
              (audioService.getState() == AudioService.PlayerState.Paused)) {
            startTitleBlink(Audio617417.this);
          }
        }
        return;
      }
      if ("com.selvario.kou.faouzia.Audio617417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The playlist is rebuilt from the resource arrays instead; its result arrives later as
        // PLAYLIST_EXPANDED.
        expandPlaylist();
        return;
      }

      // Same adoption as PLAYLIST_LOADED but without a save here, because expandPlaylist already
      // asks the manager to save after expanding.
      if ("com.selvario.kou.faouzia.Audio617417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        isPlayingPlaylist = ((audioService != null) &&
                             ((audioService.getPlaylist() == null) ||
                              audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio617417_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylist(Audio617417.this, playlist);
          refreshPlaylistAdapter();
          updateModeIndicators(Audio617417.this);

          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }

        // Runs even when no playlist came back, so the refresh progress started by expandPlaylist
        // always ends.
        stopRefreshAnimation();
        return;
      }

      if ("com.selvario.kou.faouzia.Audio617417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }

      if ("com.selvario.kou.faouzia.Audio617417.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.selvario.kou.faouzia.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws on a name that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            // Only an expand failure changes the screen, by ending the refresh progress; load and
            // save failures leave it as it is.
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            case ERROR_LOADING:
            case ERROR_SAVING:
            default: {
              break;
            }
          }
        }
      }
    }
  }

  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Local broadcasts stay inside the app process; created in onCreate and used by onStart and
   * onStop to register and unregister.
   */
  private LocalBroadcastManager broadcastManager;

  // Brings the cache entries of the playlist's tracks in line with the files and the player state.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
     * service fields from a background thread.
     */
    Audio617417 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean cacheModified = false;

      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        // With caching turned off, hasCachedFile below is false for every entry, so downloaded
        // flags are cleared and DOWNLOADED entries fall back to NONE.
        boolean cachingAllowed = CacheSettings.isCachingEnabled();
        boolean downloadingAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // isCurrentItem is only used together with isPlayingCurrentPlaylist, so when another
          // playlist is playing the comparison with the empty item decides nothing.
          AudioItem currentItem = (isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

          int trackCount = activity.playlist.size();
          // isCancelled is checked on every track so a cancel from startCacheSync or onStop stops
          // the walk early.
          for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.isSameTrack(currentItem);

              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // Example: an entry in state DOWNLOADED but not flagged becomes flagged if its
                // file exists and is reset to NONE if not; a flagged entry whose file is gone
                // loses the flag.
                if (!cacheItem.downloaded) {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean hasCachedFile = (cachingAllowed && isCachedFile(activity, cacheItem.fileName));
                    if (hasCachedFile) {
                      activity.audioCacheService.setItemDownloaded(url, true);
                    } else {
                      activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                    }
                    cacheModified = true;
                  }
                } else {
                  boolean hasCachedFile = (cachingAllowed && isCachedFile(activity, cacheItem.fileName));
                  if (!hasCachedFile) {
                    activity.audioCacheService.setItemDownloaded(url, false);
                    cacheModified = true;
                  }
                }

                // The state is read from the cacheItem fetched at the top of this iteration.
                CacheItem.CacheState state = cacheItem.state;
                // A queued track starts downloading only when auto-download is allowed and the
                // track is cacheable and not a live stream.
                if (downloadingAllowed && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable() && !item.source.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                  if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    cacheModified = true;
                  }
                }
              }

              // The track the service is on gets its state from the player: STREAMING or PLAYING
              // while playing, PAUSED while paused; any other player state leaves the entry
              // unchanged through continue.
              if (isPlayingCurrentPlaylist && isCurrentItem) {
                CacheItem.CacheState currentItemCacheState;
                if (activity.audioService.isPlaying()) {
                  currentItemCacheState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                } else if (activity.audioService.isPaused()) {
                  currentItemCacheState = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }

                activity.audioCacheService.setItemStatus(url, currentItemCacheState);
                cacheModified = true;
              }
            }
          }
        } else {
          // Without a playback service only the downloaded flags are reconciled; no downloads are
          // started and no play states changed.
          int trackCount = activity.playlist.size();
          for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;

              // Tracks without a cache entry need no reconciling.
              if (!activity.audioCacheService.hasItem(url)) continue;

              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (!cacheItem.downloaded) {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                boolean hasCachedFile = (cachingAllowed && isCachedFile(activity, cacheItem.fileName));
                if (hasCachedFile) {
                  activity.audioCacheService.setItemDownloaded(url, true);
                } else {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                cacheModified = true;
              } else {
                boolean hasCachedFile = (cachingAllowed && isCachedFile(activity, cacheItem.fileName));
                if (!hasCachedFile) {
                  activity.audioCacheService.setItemDownloaded(url, false);
                  cacheModified = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      // Boxed because the raw AsyncTask passes results as Object; onPostExecute casts it back.
      return new Boolean(cacheModified);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // onPostExecute runs on the UI thread; the list is redrawn only when the task finished
      // uncancelled and changed something.
      Boolean cacheUpdated = (Boolean)result;
      if (!isCancelled() && cacheUpdated.booleanValue() && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * At most one sync runs: startCacheSync cancels this one before replacing it, and onStop cancels
   * it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The playlist on screen; replaced by PlaylistManagerReceiver and by the service's own instance
   * in onServiceConnected, and changed in place by the shuffle and repeat setters.
   */
  private Playlist playlist;
  private PendingRequest pendingRequest;
  /**
   * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll offset.
   */
  private View trackInfoView;

  /**
   * Scroll offset of the track-info text, restored after recreation and applied when the
   * description is shown.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the track-info dialog, filled by setTrackInfo and carried across recreation in
   * the saved state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched, saved in the state so a recreated activity knows a fetch was
   * under way.
   */
  AudioItem pendingTrackItem;
  /**
   * The running fetch; cancelled in onDestroy and when the progress dialog is cancelled.
   */
  InfoTask pendingTrackTask;
  /**
   * Declared volatile, so a write from any thread is visible to the next read in differsFromLastBadUrl.
   */
  volatile String lastBadUrl;

  /**
   * True when the playlist goes through the manager's load, expand and save requests; false when
   * onCreate builds it directly from resources.
   */
  private boolean playlistExpandable;
  /**
   * Reset to false in onCreate; onServiceConnected and refreshPlaylistAdapter play track 0 when it
   * is set and then clear it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Kept only while the refresh action is in the menu; null otherwise.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
   * can start it; saved across recreation.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the menu keeps the refresh action; true for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog is meant to be open; both of its dismiss paths clear it.
   */
  boolean showingTrackInfo;

  /**
   * Set on connection and cleared in onDestroy; every use checks it for null.
   */
  private AudioService audioService;

  private boolean serviceBound = false;

  /**
   * True from the bind request until onStop, so onStart does not bind twice and onStop unbinds
   * even if the connection never arrived.
   */
  private boolean serviceBinding = false;

  private AudioCacheService audioCacheService;

  /**
   * Set from bindService's return value in onStart and set again when the connection arrives.
   */
  private boolean cacheServiceBound;

  private int toolbarColor;

  /**
   * Mirror of the track title text, saved across recreation and compared with the no_track string
   * in several places.
   */
  private String statusText;

  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo.
   */
  int accentColor = -1;

  /**
   * -1 means no sound request is pending; pendingPermissionTrack holds the track index for that
   * request.
   */
  private int pendingRequestCode = -1;
  private int pendingPermissionTrack = -1;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Stays -1 if the default display cannot be read.
   */
  private int displayRotation = -1;

  /**
   * These flags decide which context-menu entries and whether the share action appear; the
   * selected handlers check them again.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private Toast toast = null;
  /**
   * Defaults until applyToolbarColors derives them from the theme or the toolbar swatch.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * Visibility the next blink tick applies to the current-time label, flipped on every tick.
   */
  private boolean titleBlinkVisible = false;

  /**
   * A Handler built with no Looper argument uses the creating thread's Looper, the main thread for
   * an activity, so posted runnables run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Track index from the AutoPlayTrack extra, -1 for none; played once when the service connects
   * or the adapter is refreshed, then reset.
   */
  private int autoPlayTrack = -1;

  /**
   * Each tick flips the current-time label between visible and invisible, which produces the
   * paused blink.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Forcing the label visible afterwards keeps a stop during the invisible phase from leaving it
   * hidden.
   */
  private void stopTitleBlink() {
    if ((titleBlinker != null) && (timeCurrentView != null)) {
      titleBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private static void startTitleBlink(Audio617417 activity) {
    if (activity.titleBlinker != null) activity.titleBlinker.start();
  }

  /**
   * The seek bar is looked up again when missing because onStop clears the field.
   */
  private static void resetProgressDisplay(Audio617417 activity) {
    if (activity.seekBar == null) {
      activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
    }
    if (activity.seekBar != null) {
      activity.seekBar.setProgress(0);
    }
    activity.setCurrentTimeText("0:00");
  }

  /**
   * On connection the service is stored, the controls refreshed, the two playlists reconciled and
   * any pending autoplay started, in that order.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        // A null service from the reference is covered by the null checks below.
        audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        serviceBound = true;

        refreshPlaybackUi();
        if ((audioService != null) && isPlayingCurrentPlaylist() &&
            (audioService.getState() == AudioService.PlayerState.Paused)) {
          startTitleBlink(Audio617417.this);
        }

        if ((playlist != null) && (audioService != null)) {
          // If the service already plays a non-empty playlist that is the same as ours, its
          // instance is adopted so both share one current index and order. If it has none or an
          // empty one, ours is handed to it. A different non-empty playlist is left alone.
          Playlist audioServicePlaylist = audioService.getPlaylist();
          if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
            if (playlist.isSameAs(audioServicePlaylist)) {
              playlist = audioServicePlaylist;
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);

              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
          }

          // An index from the launch intent wins over autoPlayPending; both are cleared so the
          // autoplay happens once.
          if (autoPlayTrack >= 0) {
            playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
            playTrackAt(0);
            autoPlayPending = false;
          }
        }
        updateModeIndicators(Audio617417.this);
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
        // Only the bound flag is cleared here; the audioService reference stays until onDestroy.
        serviceBound = false;
      }
    };

  private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        cacheServiceBound = true;

        // These calls finish before startCacheSync so the first sync walks the cache state they
        // leave.
        audioCacheService.switchTo("audio_cache.dat");
        audioCacheService.mergeAndDelete("Audio617417_cache.dat");
        startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
        cacheServiceBound = false;

        // pendingRequest is dropped together with the cache connection.
        pendingRequest = null;
      }
    };

  /**
   * While the service plays, this reposts itself every 1000 ms to move the seek bar and current
   * time; it stops rescheduling once playback stops, and refreshPlaybackUi starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int progress = audioService.getPosition();
            // A position of -1 shows 0:00 in the time label.
            if (progress != -1) {
              seekBar.setProgress(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            } else {
              seekBar.setProgress(progress);
              setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000L);
            }
          }
        }
      }
    };

  /**
   * Example: "Audio" gives "audio" + "_event" = "audio_event".
   */
  private static String getEventPrefix() {
    return EVENT_PREFIX.toLowerCase() + "_event";
  }

  /**
   * Both indicators are redrawn from the saved preference modes.
   */
  private static void updateModeIndicators(Audio617417 activity) {
    activity.updateShuffleIndicator(activity.getShuffleMode());
    activity.updateRepeatIndicator(activity.getRepeatMode());
  }

  /**
   * Play, pause and stop are sent to the service as intents built from its own action names.
   * Previous and next go to the service only when it plays this playlist; otherwise they just move
   * the local selection.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play always hands this playlist over and starts its current index, or index 0 when
          // there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);

          startService(intent);

          String eventPrefix = getEventPrefix();
          String activityTitle = getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

          startService(intent);
        } else if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between two modes; the toast string describes the new mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default:
            break;
        }
      }
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only on devices with a phone radio, as reported by
      // isCellularPhone.
      if (ringtoneEnabled && isCellularPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }

      if (item != null) {
        addCacheMenuItems(menu, position, item);
      }
    }
  }

  // The cache and playback entries (groups 11 to 19), each only where its handler in
  // onContextItemSelected acts.
  private void addCacheMenuItems(ContextMenu menu, int position, AudioItem item) {
    // Without a bound cache service, CacheItem.empty() supplies the flags.
    CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
    boolean cached = cacheItem.downloaded;
    boolean downloading = (cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING);
    // isCurrent is true only when isPlayingCurrentPlaylist holds, which needs audioService, so the
    // audioService calls below run only when it is set.
    boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);

    // Example: a cacheable, non-live, not yet cached track that is not current gets
    // download-and-play, download and play, plus restart if the cache service has an entry for it.
    // The current playing track gets pause, stop and, once prepared, restart.
    if (item.isCacheable() && !item.source.isLiveStream() && !cached && !downloading) {
      menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, position, 0, R.string.audio_context_menu_download);
    }
    if (downloading) {
      menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
    }
    if (!isCurrent || !audioService.isPlaying()) {
      menu.add(14, position, 0, R.string.audio_context_menu_play);
    }
    if (isCurrent && audioService.isPlaying()) {
      menu.add(16, position, 0, R.string.audio_context_menu_pause);
    }
    if (isCurrent && !audioService.isStopped()) {
      menu.add(17, position, 0, R.string.audio_context_menu_stop);
    }
    if ((isCurrent && audioService.isPrepared()) || (!isCurrent && (audioCacheService != null) && audioCacheService.hasItem(item.uri))) {
      menu.add(18, position, 0, R.string.audio_context_menu_restart);
    }
    if (cached) {
      menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }
  }

  @Override
  public final void onItemClick(int index) {
    // A negative index is ignored.
    if (index < 0) return;

    playTrackAt(index);

    String eventPrefix = getEventPrefix();
    String activityTitle = getActivityTitleForAnalytics();
  }

  /**
   * A swatch of -1 takes the active color from the toolbar theme's text color; the inactive color
   * is the theme's secondary color for it. Play, pause, prev, next and the time and title texts
   * get the active color; the shuffle and repeat indicators start inactive until
   * updateModeIndicators recolors them.
   */
  private void applyToolbarColors(int swatchColor)
  {
    if (swatchColor == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
      }
    } else {
      this.activeColor = swatchColor;
    }

    // Without a toolbar theme the inactive color stays equal to the active one.
    this.inactiveColor = this.activeColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      int c = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), this.activeColor);

      this.inactiveColor = c;
    }

    ImageView s = (ImageView)findViewById(R.id.play);
    if (s != null) {
      s.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    s = (ImageView)findViewById(R.id.pause);
    if (s != null) {
      s.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView t = (TextView)findViewById(R.id.track_title);
    if (t != null) {
      t.setTextColor(this.activeColor);
    }

    t = (TextView)findViewById(R.id.time_current);
    if (t != null) {
      t.setTextColor(this.activeColor);
    }

    s = (ImageView)findViewById(R.id.prev);
    if (s != null) {
      s.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    s = (ImageView)findViewById(R.id.next);
    if (s != null) {
      s.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    s = (ImageView)findViewById(R.id.indicator_shuffle);
    if (s != null) {
      s.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    s = (ImageView)findViewById(R.id.indicator_repeat);
    if (s != null) {
      s.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    t = (TextView)findViewById(R.id.time_total);
    if (t != null) {
      t.setTextColor(this.activeColor);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The superclass sets the content view, so the views looked up below already exist.
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio617417_activity_title);

    ViewStub stub2 = (ViewStub)findViewById(R.id.music_controls);

    if (stub2 != null) {
      stub2.setLayoutResource(R.layout.music_controls);
      // View.NO_ID lets the inflated controls keep the id from their own layout.
      stub2.setInflatedId(View.NO_ID);
      // If inflation gives no view the stub is hidden.
      if (stub2.inflate() == null)
      {
        stub2.setVisibility(View.GONE);
      }
    }

    this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton b = (ImageButton)findViewById(R.id.prev);
    if (b != null) {
      b.setOnClickListener(this);
    }

    b = (ImageButton)findViewById(R.id.next);
    if (b != null) {
      b.setOnClickListener(this);
    }

    b = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (b != null) {
      b.setOnClickListener(this);
    }

    b = (ImageButton)findViewById(R.id.indicator_repeat);
    if (b != null) {
      b.setOnClickListener(this);
    }

    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // R.id.recycler must exist in the layout: this line and later code use recyclerView without a
    // null check.
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (accentColor == -1) {
      accentColor = AppInfo.getAccentColor(this);
    }

    boolean gettingTrackInfo = false;

    // Restores track-info, title and refresh state saved by onSaveInstanceState.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      this.lastBadUrl = savedInstanceState.getString("LastBad7Html");

      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null) {
        // A saved pending item means a track-info fetch was under way; it changes the freshness
        // value passed to loadPlaylist below.
        gettingTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");

      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        // The title view is filled at once so the restored text shows before the service connects.
        setTrackTitle(this.statusText);
      }

      this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent activityIntent = getIntent();
    if (activityIntent != null) {
      // Without the extra, -1 means no track is autoplayed.
      this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);

      activityIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;

    // When the manager is idle, the playlist is either requested from it or, for a non-expandable
    // playlist, built here from the resource arrays. When it is still busy, as after a recreation
    // mid-load, the result broadcast will deliver the playlist instead.
    if (!Audio617417_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio617417_track_types, R.array.Audio617417_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;

        // Freshness is 0 while track info is shown or being fetched; otherwise 86400000 ms, which
        // is 24 hours.
        long freshness = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
        loadPlaylist(freshness);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio617417/playlist_1062943_841869_617417";
        Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio617417_track_files, R.array.Audio617417_track_titles, R.array.Audio617417_track_descriptions, R.array.Audio617417_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        // Same path and id as expandPlaylist uses, so both ways of building yield playlists with
        // the same id.
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();

        // The adapter is created here; playback state is applied later when the service connects.
        refreshPlaylistAdapter();
      }
    } else {
      // On a fresh start the expandable check runs again; after recreation the restored values are
      // kept.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio617417_track_types, R.array.Audio617417_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // A running expansion gets its refresh progress back.
      if (Audio617417_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }
    setVolumeControlStream(3);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 selects the theme colors until onToolbarSwatchReady supplies a swatch.
    applyToolbarColors(-1);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio617417_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The share action is kept or removed by shareMenuVisible. The refresh action is kept only when
   * needRefreshAction is set, and if progress was requested before the menu existed, it is started
   * now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);

        if (shareItem != null) {
          shareItem.setShowAsAction(2);

          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }

    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenActionReady)
      {
        updateRefreshItem();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // The fetch is cancelled with interruption and its item dropped before the activity is
    // destroyed.
    if (pendingTrackTask != null) {
      pendingTrackTask.cancel(true);
      pendingTrackTask = null;
    }
    this.pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist index set in onCreateItemContextMenu; -1 is passed on to the
    // superclass.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();

    switch (groupId) {
      // track info
      case 6: {
        if (this.playlist != null) {
          AudioItem playlistItem = this.playlist.getItem(index);
          if (playlistItem != null) {
            boolean isLiveStream = playlistItem.source.isLiveStream();
            // showDialog(3) opens the progress dialog, and onPrepareDialog(3) starts the fetch for
            // pendingTrackItem.
            this.pendingTrackItem = playlistItem;
            showDialog(3);
          }
        }
        return true;
      }
      // ringtone
      case 1: {
        if (this.ringtoneEnabled) {
          // The sound entries first need write-settings access; with it the storage permission
          // step follows, and without it the user is sent to the system screen and the flow
          // resumes in onActivityResult.
          if (canWriteSettings()) {
            handleStoragePermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        return true;
      }
      // notification sound
      case 2: {
        if (this.notificationEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        return true;
      }
      // alarm sound
      case 3: {
        if (this.alarmEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        return true;
      }
      // share
      case 4: {
        if (this.shareEnabled) {
          Intent intent = null;
          if (this.playlist != null) {
            AudioItem playlistItem = this.playlist.getItem(index);
            if (playlistItem != null) {
              String trackTitle = describeTrack(playlistItem);

              // An empty description means the track has no title or URL, so the app name is
              // shared instead.
              if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      }
      // download the track and play it when done
      case 11: {
        // The play intent is handed to the cache service as a PendingIntent to fire once the
        // download finishes. It carries the track index, playlist id, manager action prefix and
        // title, plus a second PendingIntent that reloads the playlist from
        // PLAYLIST_JSON_FILENAME.
        if (this.playlist != null) {
          AudioItem playlistItem = this.playlist.getItem(index);
          if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
            // Each PendingIntent gets its own id from PendingIdGenerator, so the play and load
            // intents are never merged with other pending intents of the same shape.
            int requestId = PendingIdGenerator.next();

            Playlist requestingPlaylist = this.playlist;
            String playlistTitle = playlistItem.title;

            Intent playIntent = new Intent("com.selvario.kou.faouzia.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
            if (requestingPlaylist != null) {
              playIntent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_ID", requestingPlaylist.id);
            }
            playIntent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_MANAGER_PREFIX", Audio617417_PlaylistManager.getActionPrefix());
            if ((playlistTitle != null) && !playlistTitle.isEmpty()) {
              playIntent.putExtra("com.selvario.kou.faouzia.extra.TITLE", playlistTitle);
            }

            Intent loadIntent = Audio617417_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
            playIntent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

            // FLAG_IMMUTABLE fixes the extras when the PendingIntent is created.
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
            if (autoPlayIntent != null) {
              // A bound cache service is called directly; otherwise the same download is requested
              // by starting the service with a DOWNLOAD intent.
              if (this.audioCacheService != null) {
                this.audioCacheService.download(playlistItem.uri, false, true, autoPlayIntent);
              } else {
                Intent requestIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                requestIntent.putExtra("com.example.player.extra.FROM_URI", playlistItem.uri);
                requestIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                requestIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoPlayIntent);

                startService(requestIntent);
              }
            } else {
              // With no PendingIntent the download is not requested.
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            getEventPrefix();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      }
      // download the track
      case 12: {
        // Download only, with autoplay off.
        if (this.playlist != null) {
          AudioItem playlistItem = this.playlist.getItem(index);
          if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
            if (this.audioCacheService != null) {
              this.audioCacheService.downloadFile(playlistItem.uri);
            } else {
              Intent requestIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              requestIntent.putExtra("com.example.player.extra.FROM_URI", playlistItem.uri);
              requestIntent.putExtra("com.example.player.extra.AUTOPLAY", false);

              startService(requestIntent);
            }
          }
        }
        return true;
      }
      // cancel the download
      case 13: {
        // Cancelling needs a bound cache service; otherwise nothing happens.
        if ((this.playlist != null) &&
            (this.audioCacheService != null)) {
          AudioItem playlistItem = this.playlist.getItem(index);
          if (playlistItem != null) {
            this.audioCacheService.cancelDownload(playlistItem.uri);
          }
        }
        return true;
      }
      // play
      case 14:
      // Both group ids play the row; the menu only adds 14.
      case 15: {
        playTrackAt(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
        return true;
      }
      // pause
      case 16: {
        if ((this.audioService != null) && (this.playlist != null)) {
          // The row must be the current track of the playlist the service is playing; auto-resume
          // is switched off before pausing.
          boolean isPlayingCurrentPlaylist = (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index));
          if (isPlayingCurrentPlaylist) {
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      // stop
      case 17: {
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean isPlayingCurrentPlaylist = (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index));
          if (isPlayingCurrentPlaylist) {
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      // start the track from the beginning
      case 18: {
        // For the current playing track this seeks to 0 and resets its download progress; for any
        // other track only the progress is reset, which needs the cache service. Rows are redrawn
        // when either happens.
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean needToRefresh = false;

          if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);

            if (this.audioCacheService != null) this.audioCacheService.setDownloadProgress(this.playlist.urlAt(index), 0);

            needToRefresh = true;
          }
          else if (this.audioCacheService != null) {
            this.audioCacheService.setDownloadProgress(this.playlist.urlAt(index), 0);

            needToRefresh = true;
          }

          if (needToRefresh) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      // delete the downloaded file
      case 19: {
        if (this.playlist != null) {
          AudioItem playlistItem = this.playlist.getItem(index);
          if (playlistItem != null) {
            if (this.audioCacheService != null) {
              // A bound cache service deletes directly; otherwise a DELETE intent is sent.
              this.audioCacheService.deleteFromCache(playlistItem.uri);
            } else {
              Intent requestIntent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              requestIntent.putExtra("com.example.player.extra.FROM_URI", playlistItem.uri);

              startService(requestIntent);
            }
          }
        }
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Records the action code and track so the asynchronous permission result can finish the job.
   * With the permission already granted the sound is set at once and the record cleared; otherwise
   * a rationale dialog or the system request follows.
   */
  private void handleStoragePermission(int requestCode, int index) {
    this.pendingRequestCode = requestCode;
    this.pendingPermissionTrack = index;

    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                  // pendingRequestCode is the permission request code, so
                  // onRequestPermissionsResult gets 1, 2 or 3 back.
                  ActivityCompat.requestPermissions(Audio617417.this, new String[] { permission }, pendingRequestCode);

                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default: {
                  // Declining or cancelling clears the record so a later result does not act on
                  // it.
                  pendingRequestCode = -1;
                  pendingPermissionTrack = -1;
                }
              }
            }
          }
          , new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingPermissionTrack = -1;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
      }

    }
    else
    {
      // Codes 1, 2 and 3 are the ringtone, notification and alarm context-menu groups.
      switch (requestCode) {
        case 1: {
          setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      this.pendingRequestCode = -1;
      this.pendingPermissionTrack = -1;
    }
  }

  /**
   * Below API 23 there is no write-settings grant, so access counts as given.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Opens the system write-settings screen for this package with request code 50; onActivityResult
   * resumes with the recorded code and track.
   */
  private void requestWriteSettingsPermission(int requestCode, int index) {
    this.pendingRequestCode = requestCode;
    this.pendingPermissionTrack = index;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.selvario.kou.faouzia"));

              Audio617417.this.startActivityForResult(intent, 50);

              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default: {
              pendingRequestCode = -1;
              pendingPermissionTrack = -1;
            }
          }

        }
      }
      , new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingPermissionTrack = -1;
        }
      });
  }

  /**
   * Both buttons share one click listener, which switches on which.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code used by requestWriteSettingsPermission. The grant is read again with
    // canWriteSettings rather than from resultCode.
    if (requestCode == 50) {
      boolean canWriteSettings = canWriteSettings();
      if (canWriteSettings) {
        // Both parts of the record must still be set, so a cleared record stops the flow.
        if ((pendingRequestCode != -1) && (pendingPermissionTrack != -1)) {
          handleStoragePermission(pendingRequestCode, pendingPermissionTrack);
        }
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // An empty grantResults counts as a denial. The record is cleared after every result,
    // including codes passed to the superclass.
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      }
      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      }
      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }

        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    this.pendingRequestCode = -1;
    this.pendingPermissionTrack = -1;
  }

  /**
   * With no TelephonyManager the device still counts as a phone.
   */
  private boolean isCellularPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    if (telephonyManager != null) return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return true;
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and a
   * phone radio unless the type is not a ringtone. Only then SetRingtoneService gets the item, the
   * playlist folder and the type.
   */
  private void setAsRingtone(int index, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();

      return;
    }

    if (this.playlist != null) {
      AudioItem playlistItem = null;
      if (this.playlist.isValidIndex(index)) {
        playlistItem = this.playlist.getItem(index);
      }
      if (playlistItem != null) {
        if (playlistItem.source.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();

          return;
        }

        boolean isCellularPhone = isCellularPhone();
        if ((isCellularPhone) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
        {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_ITEM", playlistItem);
          intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

          startService(intent);
        } else {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show(); return;
        }
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); return;
    }
  }

  /**
   * Only the three RingtoneManager types used by this screen are accepted; any other throws
   * IllegalArgumentException.
   */
  private String getTypeName(int ringtoneType) {
    String typeName = "";
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeName = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return typeName;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // The visible list position and current track are saved on every pause.
    savePlaylistPosition();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2 shows track info; dialog 3 shows progress while it is fetched. Cancelling 3 cancels
   * the fetch, and removeDialog drops the managed dialog so the next showDialog(3) builds and
   * prepares a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              Audio617417.this.showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              Audio617417.this.showingTrackInfo = false;
            }
          }).create();
      }
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);

        dialog.setMessage(getString(R.string.getting_track_info));

        dialog.setIndeterminate(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (Audio617417.this.pendingTrackTask != null) {
              Audio617417.this.pendingTrackTask.cancel(true);
              Audio617417.this.pendingTrackTask = null;
              Audio617417.this.pendingTrackItem = null;

              Audio617417.this.removeDialog(3);
            }
          }
        });

        return dialog;
      }
    }
    return super.onCreateDialog(id);
  }

  /**
   * For dialog 2 each section appears only when its text is non-empty; the title falls back to
   * track_has_no_title. For dialog 3 the fetch matching the item's kind is started.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView textView;
    View scrollView;
    if (id == 2) {
      if (this.showingTrackInfo) {
        View root = this.trackInfoView;
        if (root != null) {
          textView = (TextView)root.findViewById(R.id.title_text);
          if (textView != null) {
            textView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
          }
          scrollView = root.findViewById(R.id.artist_heading);
          View lineView = root.findViewById(R.id.artist_line);
          textView = (TextView)root.findViewById(R.id.artist_text);
          if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
            if (scrollView != null) scrollView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(this.trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (scrollView != null) scrollView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          scrollView = root.findViewById(R.id.album_heading);
          lineView = root.findViewById(R.id.album_line);
          textView = (TextView)root.findViewById(R.id.album_text);
          if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
            if (scrollView != null) scrollView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(this.trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (scrollView != null) scrollView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          scrollView = root.findViewById(R.id.year_heading);
          lineView = root.findViewById(R.id.year_line);
          textView = (TextView)root.findViewById(R.id.year_text);
          if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
            if (scrollView != null) scrollView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(this.trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (scrollView != null) scrollView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          scrollView = root.findViewById(R.id.shoutcast_heading);
          lineView = root.findViewById(R.id.shoutcast_line);
          textView = (TextView)root.findViewById(R.id.shoutcast_text);
          if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
            if (scrollView != null) scrollView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(this.trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (scrollView != null) scrollView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          scrollView = root.findViewById(R.id.description_heading);
          lineView = root.findViewById(R.id.description_line);
          textView = (TextView)root.findViewById(R.id.description_text);
          if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
            if (scrollView != null) scrollView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(this.trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView sv = (ScrollView)root.findViewById(R.id.scrollview);
              if (sv != null) {
                // Posted so the scroll runs after the view has been laid out with the new text.
                sv.post(new Runnable() {
                    @Override
                    public final void run() {
                      sv.scrollTo(0, Audio617417.this.trackInfoScrollY);
                    }
                  });
              }
            }
          }
          else
          {
            if (scrollView != null) scrollView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Live streams use a Downloader with a stream-info listener, assets an AssetMetadataTask on
      // a file descriptor, and other tracks a MetadataTask on the URI. With no item, a runnable
      // reports that there is no info.
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        if (item.source.isLiveStream()) {
          // A live stream whose URL equals lastBadUrl is not fetched again and is shown with an
          // empty result. A null URL is handled the same way.
          if (differsFromLastBadUrl(item.uri)) {
            this.pendingTrackItem = item;
            Downloader task = new Downloader(new Audio617417StreamInfoListener(this, item));
            this.pendingTrackTask = task;

            task.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else {
          this.pendingTrackItem = item;
          TrackInfoListener callback = new Audio617417TrackInfoListener(this, item);
          if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(callback);

            this.pendingTrackTask = task;

            String url = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
            // leaves the URI alone.
            folder = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;

            AssetFileDescriptor afd;
            try {
              afd = getAssets().openFd(folder);

              task.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException e) {
              e.printStackTrace();

              this.pendingTrackTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null) {
                this.handler.post(new Audio617417OpenFailedRunnable(this, item));
              }
            }
            return;
          }

          MetadataTask task = new MetadataTask(callback);

          this.pendingTrackTask = task;
          task.execute(new String[] { item.uri });
        }
      } else if (this.handler != null) {
        this.handler.post(new Audio617417NoTrackInfoRunnable(this));
      }
    }
  }

  // Track-info steps the TrackInfoListener/OpenFailedRunnable helpers call: end the pending task,
  // reset the scroll offset, and drop the pending item.
  void updateTrackInfoDialogButtons() {
    this.pendingTrackTask = null;
  }

  void updateTrackInfoText() {
    this.trackInfoScrollY = 0;
  }

  void updateButtonsPanel() {
    this.pendingTrackItem = null;
  }

  /**
   * Guards the stream-info fetch in onPrepareDialog(3).
   */
  private boolean differsFromLastBadUrl(String url) {
    // This returns false for a null URL and for the URL last recorded in lastBadUrl.
    return (url != null) && (!url.equals(this.lastBadUrl));
  }

  /**
   * Example: title "Radio" with song title "Tune" gives "Radio", two line separators, then "Tune";
   * an empty song title leaves "Radio". The stream block lists status, current and unique
   * listeners, peak, max and bitrate, one per line. Artist, album and year are always cleared.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata result) {
    String shoutcastText;
    // TrackMetadata.empty() is compared by identity, so only that instance counts as no result.
    if ((result != null) && (result != TrackMetadata.empty())) {
      String eol = System.getProperty("line.separator");
      this.trackInfoTitle = ((result.getSongTitle().length() > 0) ? item.title + eol + eol + result.getSongTitle() : item.title);

      // A non-zero streamStatus reads as online, zero as offline.
      String status = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

      shoutcastText = (status + eol + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + eol + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + eol + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + eol + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) }));
    } else {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;

    this.trackInfoArtist = "";
    this.trackInfoAlbum = ""; this.trackInfoYear = "";

    this.trackInfoDescription = item.description;
  }

  /**
   * Callable from the fetch callbacks; the pending fields are cleared at once, and the dialog swap
   * runs later on the UI thread through the handler.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata result) {
    this.pendingTrackTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is discarded before the info dialog opens, with its scroll reset
          // to the top.
          Audio617417.this.removeDialog(3);

          Audio617417.this.setTrackInfo(item, result);

          Audio617417.this.trackInfoScrollY = 0;
          Audio617417.this.showingTrackInfo = true;

          Audio617417.this.showDialog(2);

          Audio617417.this.differsFromLastBadUrl(item.uri);
        }
      });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handled items return true; anything else goes to the superclass.
    boolean handled = false;
    int itemId = item.getItemId();
    switch (itemId)
    {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());

          startService(intent);
        }
        handled = true;
        break;
      case R.id.share: {
        String trackTitle = "";
        // Example: a prepared service playing "Song" from a remote item shares the listening_to
        // text for "Song", a space, then the item's URI. A service not prepared falls back to
        // describing this playlist's current track.
        if ((audioService != null) && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
            trackTitle = getString(R.string.listening_to,
              new Object[] { nowPlaying });
          }

          AudioItem item1 = audioService.getCurrentItem();
          if ((item1 != null) && (item1.isRemote())) {
            if (trackTitle.length() > 0) {
              trackTitle = trackTitle + " ";
            }
            trackTitle = trackTitle + item1.uri;
          }
        } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
          trackTitle = describeTrack(this.playlist.getCurrentItem());
        }
        // With nothing to describe, the app name is shared.
        if (trackTitle.length() == 0) {
          trackTitle = getString(R.string.listening_to,
            new Object[] { AppInfo.getAppName(this, accentColor) });
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The list position is saved before the playlist is rebuilt by expansion.
        savePlaylistPosition();

        expandPlaylist();

        String eventPrefix = getEventPrefix();
        String activityTitle = getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      default:
        break;
    }

    if (handled) {
      return true;
    }

    if (super.onOptionsItemSelected(item)) return true;

    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Each time the menu opens, the submenu item matching the saved mode is checked.
    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    if (modeItem != null) {
      SubMenu men = modeItem.getSubMenu();
      if (men != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem item = men.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (item != null) {
          item.setChecked(true);
        }
      }

    }

    modeItem = menu.findItem(R.id.repeat_mode);
    if (modeItem != null) {
      SubMenu men = modeItem.getSubMenu();
      if (men != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int resId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK: {
            resId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            resId = R.id.repeat_mode_all;
            break;
          }
          default:
            break;
        }

        MenuItem item = men.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists reload on restart: an EXPANDED status expands again, and a SAVED
    // one loads with a 24-hour age limit.
    if (this.playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio617417_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set here and cleared in onPause.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    savedInstanceState.putString("LastBad7Html", this.lastBadUrl);

    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read live only while the dialog is shown; otherwise no offset is saved
    // and onCreate restores 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View v = this.trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        this.trackInfoScrollY = v.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }

    }

    savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);

    savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);

    savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);

    savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);

    savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);

    savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);

    savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);

    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    savedInstanceState.putString("StatusText", this.statusText);
  }

  /**
   * Callers use the empty result to share the app name instead.
   */
  private String describeTrack(AudioItem item)
  {
    String trackDescription = "";
    if (item != null) {
      // Example: title "Song", album "Album" and artist "Band" give "Song (Album, Band)", and a
      // public URL is added after a space. Without a title, only the URL is used, or an empty
      // description. A description is wrapped in listening_to; an empty one is returned empty, so
      // the callers share the app name instead.
      if ((item.title != null) && (item.title.length() > 0)) {
        String title = item.title;

        boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
        boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
        boolean hasYear = (item.year != null) && (item.year.length() > 0);

        // Example with year only: title "Song" and year "2001" give "Song (2001)".
        if (hasAlbum || hasArtist || hasYear) {
          trackDescription = trackDescription + title + " (";
          if (hasAlbum) {
            trackDescription = trackDescription + item.album;
            if (hasArtist)
            {
              trackDescription = trackDescription + ", " + item.artist;
            }
            if (hasYear) {
              trackDescription = trackDescription + ", " + item.year;
            }
          } else if (hasArtist) {
            trackDescription = trackDescription + item.artist;
            if (hasYear)
            {
              trackDescription = trackDescription + ", " + item.year;
            }
          } else if (hasYear) {
            trackDescription = trackDescription + item.year;
          }

          trackDescription = trackDescription + ")";
        } else {
          trackDescription = title;
        }

        if (item.isRemote()) {
          if (trackDescription.length() > 0) {
            trackDescription = trackDescription + " ";
          }
          trackDescription = trackDescription + item.uri;
        }
      } else if ((item.uri != null) && (item.uri.length() > 0)) {
        trackDescription = item.uri;
      }
    }

    return trackDescription.length() > 0 ? getString(R.string.listening_to, new Object[] { trackDescription }) : "";
  }

  /**
   * Reads the player type, binds the playback service with its START action unless a bind is
   * already pending, binds the cache service, registers the four receivers once each, then
   * refreshes the controls.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!this.serviceBound)
    {
      if (!this.serviceBinding) {
        this.serviceBinding = true;

        Intent intent = new Intent("com.selvario.kou.faouzia.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
        bindService(intent, this.playbackConnection, 1);
      }
    }
    if (!this.cacheServiceBound) {
      // The flag is true as soon as the bind request succeeds, before the connection arrives.
      this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
    }

    // Each receiver field is null only while unregistered, so the checks stop a second
    // registration.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selvario.kou.faouzia.broadcast.STATE_CHANGED");
      filter.addAction("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED");
      filter.addAction("com.selvario.kou.faouzia.broadcast.TRACK_CHANGED");
      filter.addAction("com.selvario.kou.faouzia.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selvario.kou.faouzia.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.selvario.kou.faouzia.Audio617417.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selvario.kou.faouzia.Audio617417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selvario.kou.faouzia.Audio617417.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selvario.kou.faouzia.Audio617417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selvario.kou.faouzia.Audio617417.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    if (this.audioCacheServiceReceiver == null) {
      IntentFilter filter = AudioCacheService.getBroadcastFilter();

      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
    }
    refreshPlaybackUi();
  }

  /**
   * The seek bar is looked up afresh because onStop clears it. When the service plays this
   * playlist, the bar, times, title and buttons follow the service; otherwise everything resets to
   * 0:00 and no_track.
   */
  private void refreshPlaybackUi() {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          this.seekBar.setMax(audioService.getDuration());

          // The title is replaced only when none is shown yet or it is the placeholder, so an
          // error message or existing title stays.
          if ((this.trackTitleView == null) || (this.statusText == null) || this.statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int progress = audioService.getPosition();
          // A position of -1 shows as 0 on the bar and 0:00 in the label.
          if (progress != -1) {
            this.seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          if (audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only drags by the user seek; progress set from code arrives with fromUser false, so
            // updates from the service never seek back.
            if ((fromUser) && (Audio617417.this.audioService != null)) {
              if (Audio617417.this.isPlayingCurrentPlaylist()) {
                Audio617417.this.audioService.seekTo(progress);
              }
              Audio617417.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });
        // audioService is non-null here because of the enclosing check.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist is saved only when the manager is not already saving or expanding.
    if ((this.playlistExpandable) && !Audio617417_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbinding also covers a bind still pending, and both flags are reset so onStart binds again.
    if (this.serviceBound || this.serviceBinding) {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheServiceBound) {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);

      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);

      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);

      this.playlistManagerReceiver = null;
    }

    if (this.audioCacheServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);

      this.audioCacheServiceReceiver = null;
    }
    // Cached views are dropped so the next lookups find the current views.
    this.trackTitleView = null;
    this.seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int backgroundColor) {
    // -1 leaves the controls' background as it is.
    if (primaryColor != -1) {
      this.toolbarColor = primaryColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(backgroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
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
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * maxFreshnessMillis goes to the manager as MAX_AGE_MILLISECS; the result comes back as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxFreshnessMillis) {
    Intent intent = new Intent("com.selvario.kou.faouzia.Audio617417.PlaylistManager.action.LOAD", null, this, Audio617417_PlaylistManager.class);
    intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);

    intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFreshnessMillis);
    startService(intent);
  }

  /**
   * The intent carries only the file name, so the playlist is handed to the manager through
   * setCurrentPlaylist before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.selvario.kou.faouzia.Audio617417.PlaylistManager.action.SAVE", null, this, Audio617417_PlaylistManager.class);
    intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);

    Audio617417_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Sets a base playlist as the manager's current one and sends the resource array ids with
   * SAVE_AFTER_EXPANDING on; the expanded result arrives as PLAYLIST_EXPANDED. The refresh
   * progress starts at once, or when the menu appears.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.selvario.kou.faouzia.Audio617417.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio617417_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio617417/playlist_1062943_841869_617417";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio617417_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617417_track_files);
    intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617417_track_titles);
    intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617417_track_descriptions);
    intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617417_track_types);
    intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);

    intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    updateRefreshItem();
  }

  /**
   * Starts a cache sync, creates or updates the adapter, scrolls to the saved first row, then
   * plays an autoplay track only if the service is stopped, or paused on another playlist.
   */
  private void refreshPlaylistAdapter() {
    if (this.recyclerView == null) return;
    startCacheSync();

    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio617417));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    // getPreferences is this activity's own file, separate from the one getPrefs returns.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int lastFirst = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) this.layoutManager.scrollToPosition(lastFirst);
    }
    if ((playlist != null) && (audioService != null))
    {
      boolean isPlayingPlaylist;
      if (this.autoPlayTrack >= 0) {
        isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
        this.autoPlayPending = false;
      } else if (this.autoPlayPending) {
        isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrackAt(0);
        }
        this.autoPlayPending = false;
      }
    }
  }

  // Runs a fresh CacheSyncTask once the cache service is bound; a running one is cancelled first.
  private void startCacheSync() {
    if (this.audioCacheService == null) return;
    if (this.cacheSyncTask != null) this.cacheSyncTask.cancel(true);
    this.cacheSyncTask = new CacheSyncTask();
    this.cacheSyncTask.activity = this;
    this.cacheSyncTask.execute();
  }

  /**
   * Shuffle and repeat modes are stored in this named file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.selvario.kou.faouzia.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Example: a null or empty cache file name, or no bound cache service, gives false without
   * touching the file system.
   */
  private static boolean isCachedFile(Audio617417 activity, String cacheFilename) {
    return (activity.audioCacheService != null) && (cacheFilename != null) && (cacheFilename.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheFilename)).exists();
  }

  /**
   * The stored name defaults to OFF; valueOf throws if a stored name is not a RepeatMode. The
   * playlist and service fallbacks are used only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }
    if (repeatMode == null)
    {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
   * color, ALL_TRACKS the repeat icon in the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imgView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imgView != null) {
      switch (repeatMode) {
        case OFF: {
          imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imgView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

          break;
        }
        case ONE_TRACK: {
          imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imgView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

          break;
        }
        case ALL_TRACKS: {
          imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imgView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

          break;
        }
        default: {
          imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imgView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
      }
    }
  }

  /**
   * The mode goes to the service, the playlist, the indicator and preferences; commit writes
   * synchronously. A toast appears only for a non-empty text, so the menu paths pass null to stay
   * silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((statusText != null) && (statusText.length() > 0)) {
      showToast(statusText);
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Stored under PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws on an unknown stored
   * name.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton imgView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imgView != null) {
      switch (mode) {
        case SEQUENTIAL: {
          imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imgView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

          break;
        }
        // SHUFFLE keeps the current drawable and only switches to the active color.
        case SHUFFLE: {
          imgView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

          break;
        }
        default: {
          imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imgView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
      }
    }
  }

  /**
   * Turning shuffle on reorders this playlist. The service's playlist is reordered only when it is
   * not already in this playlist's order, so a service playlist that matches ours is not shuffled
   * a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    if (audioService != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
          if ((this.playlist == null) || !servicePlaylist.hasSameOrder(this.playlist)) {
            servicePlaylist.shuffle();
          }
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((statusText != null) && (statusText.length() > 0))
      showToast(statusText);
  }

  /**
   * A -1 from the layout manager, meaning no row fully visible, is stored as 0.
   */
  private void savePlaylistPosition()
  {
    if (this.layoutManager != null) {
      int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItem == -1) firstItem = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstItem);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());

            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * statusText is updated even when the view is missing, so saved state and comparisons still see
   * the latest title.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;

    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  private void setTotalTimeText(String totalTimeText)
  {
    if (this.timeTotalView == null) {
      this.timeTotalView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.timeTotalView != null) {
      this.timeTotalView.setText(totalTimeText);
    }
  }

  private void setCurrentTimeText(String currentTimeText)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(currentTimeText);
    }
  }

  // Starts the refresh progress on the menu item, or defers it until the menu exists.
  private void updateRefreshItem() {
    // Example: before the menu exists the flag becomes true and onCreateOptionsMenu calls this
    // again; once it exists the action view is expanded at once.
    this.startProgressWhenActionReady = (this.refreshMenuItem == null);
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.startProgressWhenActionReady = false;
  }

  /**
   * The pause button shows only while the service plays this playlist; exactly one of the two
   * buttons is visible at a time.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean hidePlay = (isPlaying) && (isPlayingCurrentPlaylist());

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (hidePlay)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
      if (hidePlay)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
  }

  /**
   * The current index is set even when nothing is sent. With an adapter item and a service, the
   * playlist is handed over and the track started; the service is bound with the same intent if no
   * connection exists, otherwise the controls are refreshed.
   */
  private void playTrackAt(int autoPlayTrack)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(autoPlayTrack);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem playlistItem = adapter != null ? adapter.getItem(autoPlayTrack) : null;

    if ((playlistItem != null) &&
      (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", autoPlayTrack);

      startService(intent);
      // Cleared so the next setTrackTitle looks the view up again.
      this.trackTitleView = null;

      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(intent, this.playbackConnection, 1);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * One toast is reused, so a new message replaces the one on screen.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  // Hands the new playlist to the service, keeping the service's current track selected.
  private static void syncPlaylist(Audio617417 activity, Playlist newPlaylist) {
    if ((activity.audioService != null) && (newPlaylist != null)) {
      Playlist audioServicePlaylist = activity.audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        // When the service's playlist equals the activity's old one, the current index is not
        // recomputed. Otherwise a new playlist that is not the same as the service's one stops
        // here without being handed over.
        if (!audioServicePlaylist.isEqualTo(activity.playlist)) {
          if (!audioServicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // Example: the service's index 3 is kept if its item is still the service's current
          // item; otherwise the current item is searched in the new playlist by item, then by URI,
          // and an index not found leaves the new playlist's index unchanged.
          int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
          if ((currentTrackIndex == -1) || !AudioItem.areSameTrack(audioServicePlaylist.getItem(currentTrackIndex), activity.audioService.getCurrentItem()))
          {
            currentTrackIndex = -1;

            AudioItem serviceItem = activity.audioService.getCurrentItem();
            if (serviceItem != null) {
              currentTrackIndex = newPlaylist.indexOf(serviceItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            }
          }

          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);

          }

        }

        // The new playlist takes the player state from the service before it is handed over.
        newPlaylist.playerState = activity.audioService.getState();
      }

      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.resumePosition = 0;
    }
  }
}
